/*
 * Stores the sharing grants of a workflow file on Google Drive, one per file and email. ANYONE
 * grants are queried apart from the others, adding updates an existing row instead of inserting,
 * and removal either deletes rows or marks them inactive.
 */
package com.valdador.pwfl.google.drive.dao;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.google.drive.domain.GoogleDriveFileGrant;
import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;

import java.util.List;
import java.util.Optional;

public interface GoogleDriveFileGrandDao extends EditableDao<GoogleDriveFileGrant, Long> {

    List<GoogleDriveFileGrant> getByFile(WfFile file);

    Optional<GoogleDriveFileGrant> getAnyoneGrantForFile(WfFile file);
    void addAnyoneGrantForFile(WfFile file);

    List<GoogleDriveFileGrant> getGrantsOtherThanAnyoneForFile(WfFile file);
    void addGrantsForFile(WfFile file, List<GoogleDriveFileGrantDto> grants);

    void removeFileGrants(WfFile file);
    /**
     * Keeps the rows and only sets them inactive, skipping ANYONE grants, so a later add can
     * reactivate them.
     */
    void deactivateFileGrants(WfFile file);
    void removeFileAnyoneGrant(WfFile file);
    Optional<GoogleDriveFileGrant> getByFileAndEmail(WfFile file, String email);
}

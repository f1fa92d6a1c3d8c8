/*
 * Declares the operations the workflow uses to mirror archived files on OneDrive: uploading,
 * sharing through grants, link generation, pulling edited content back as a new file version,
 * format conversion and deletion. Grants are held both on the remote item and in a local grant
 * table. The OneDrive item id stored on the file links the two, and several operations need that
 * id to be set. The rewrite operations move the item id and the grant rows from one file record to
 * another.
 */
package com.valdador.pwfl.microsoft.graph.onedrive.service;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemContentFormat;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantDto;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveFileNotExistsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveRemoveGrantsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.naming.NoPermissionException;

public interface OneDriveInternalService {
    String generateLinkToOneDriveFilePreview(WfFile file) throws IOException;
    void uploadFileToOneDrive(WfFile file, Boolean enableTrackChangesAndComments) throws IOException;
    String generateLinkToOneDriveFile(WfFile file, String userName) throws NoPermissionException;
    List<OneDriveItemGrantDto> getGrantsFromOneDriveFile(WfFile file);
    void addGrantsToOneDriveFile(WfFile file, List<OneDriveItemGrantDto> grantRequests, Boolean enableTrackChangesAndComments) throws IOException, OneDriveAddGrantsException, OneDriveFileNotExistsException, OneDriveRemoveGrantsException;
    void removeGrantsFromOneDriveFile(WfFile file) throws OneDriveFileNotExistsException, OneDriveRemoveGrantsException;
    Long updateFileContentFromOneDrive(WfFile file, String processId, String activityId, String userName) throws Exception;
    void updateFileContentToOneDrive(WfFile file, InputStream content) throws IOException;
    /**
     * The flags choose whether the local grant rows are also deleted and whether the file's stored
     * item id is cleared and saved.
     */
    void deleteFileFromOneDrive(WfFile file, boolean deleteGrantsFromDataBase, boolean removeOneDriveIdFromFile) throws OneDriveFileNotExistsException;
    /**
     * True when the remote item changed within the given number of seconds before now.
     */
    boolean shouldRefreshDocumentFromOneDrive(WfFile file, long wasModifiedNoMoreThanSecondsAgo);
    InputStream getOneDriveFileContent(WfFile file, OneDriveItemContentFormat format) throws IOException;

    /**
     * Works on a local path, not on an archived file, so no item id is stored anywhere.
     */
    InputStream convertFileByOneDrive(String sourceFilePath, OneDriveItemContentFormat targetFormat) throws IOException;

    void removeOneDriveGrantsFromBase(WfFile file);
    boolean checkIfTrackChangesEnabled(WfFile file) throws IOException;

    void rewriteOneDriveGrantsInBase(WfFile from, WfFile to);

    void rewriteOneDriveItemId(WfFile from, WfFile to);

}

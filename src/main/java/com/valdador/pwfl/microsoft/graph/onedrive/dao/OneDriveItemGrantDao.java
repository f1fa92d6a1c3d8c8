/*
 * Data access contract for OneDriveItemGrant entities, built on the generic editable DAO. It adds
 * single-grant lookups by file together with a username or an email, plus a lookup of all grants
 * for a file.
 */
package com.valdador.pwfl.microsoft.graph.onedrive.dao;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.microsoft.graph.onedrive.domain.OneDriveItemGrant;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Optional;

public interface OneDriveItemGrantDao extends EditableDao<OneDriveItemGrant, Long> {

    Optional<OneDriveItemGrant> getByFileAndUser(WfFile file, String username);

    Optional<OneDriveItemGrant> getByFileAndEmail(WfFile file, String email);

    List<OneDriveItemGrant> getByFile(WfFile file);

}

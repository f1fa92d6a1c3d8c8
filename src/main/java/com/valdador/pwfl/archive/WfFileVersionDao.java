package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * DAO for versions of archive files keyed by their Long id.
 */
public interface WfFileVersionDao extends EditableDao<WfFileVersion, Long> {

	Long getNewestVersionFileId(Long fileId);
}

package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * DAO for archive files keyed by their Long id.
 */
public interface WfFileDao extends EditableDao<WfFile, Long> {
}

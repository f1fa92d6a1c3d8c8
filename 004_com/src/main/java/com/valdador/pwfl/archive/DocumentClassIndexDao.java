package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * DAO for indexes of document classes keyed by their Long id.
 */
public interface DocumentClassIndexDao extends EditableDao<DocumentClassIndex, Long> {
}

package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * DAO for value patterns of document class indexes keyed by their Long id.
 */
public interface IndexPatternDao extends EditableDao<IndexPattern, Long> {
}

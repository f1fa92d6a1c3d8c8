package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;

/**
 * DAO for the read conditions of document classes, keyed by their Long id.
 */
public interface DocumentProtectionDao extends EditableDao<DocumentProtection, Long> {
}

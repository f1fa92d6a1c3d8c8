package com.valdador.pwfl.archive;

import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.support.EditableDao;

/**
 * DAO for document templates keyed by their Long id.
 */
public interface DocumentTemplateDao extends EditableDao<DocumentTemplateTable, Long> {
}

package com.valdador.pwfl.archive;

import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * DAO for document views (how documents are shown in processes and tasks) keyed by their Long id.
 */
public interface DocumentViewsDao extends EditableDao<DocumentViewsTable, Long> {

	DocumentViewsTable getDocumentView(String processDefId, String documentViewName);

	List<DocumentViewsTable> getDocumentViewsByProcessDefId(String processDefId);

	List<DocumentViewsTable> getDocumentViewsByUsername(String username);
}

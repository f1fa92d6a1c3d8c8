/*
 * Editable data access for process and activity document links, keyed by a Long id.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.support.EntityScroll;

public interface ActivityDocumentDao extends EditableDao<ActivityDocument, Long> {

	EntityScroll<String> scrollProcessesByFileId(Long fileId);
}

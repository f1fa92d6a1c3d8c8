/*
 * Editable data access for ProcessDocumentClass links keyed by their generated Long id.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.EditableDao;

public interface ProcessDocumentClassDao extends EditableDao<ProcessDocumentClass, Long> {

}

/*
 * Header fields configured per process definition: generic editing by Long id, plus saving one
 * field and listing a definition's fields.
 */
package com.valdador.pwfl.administration.processHeaderField;

import com.valdador.pwfl.support.EditableService;

import java.util.List;

public interface ProcessHeaderFieldService extends EditableService<ProcessHeaderField, Long> {

	void saveProcessHeaderField(ProcessHeaderField processHeaderField);

	List<ProcessHeaderField> getProcessHeaderFields(String processDefId);
}

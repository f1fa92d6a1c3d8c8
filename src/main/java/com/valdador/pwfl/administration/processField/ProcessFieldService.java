/*
 * Editable service for process fields: it saves one field and lists the fields of a process
 * definition and an activity.
 */
package com.valdador.pwfl.administration.processField;

import com.valdador.pwfl.support.EditableService;

import java.util.List;

public interface ProcessFieldService extends EditableService<ProcessField, Long> {

	void saveProcessField(ProcessField processField);

	List<ProcessField> getProcessFields(String processDefId, String activityDefId);

	List<ProcessField> getProcessFieldsForActivity(String processDefId, String activityDefId);
}

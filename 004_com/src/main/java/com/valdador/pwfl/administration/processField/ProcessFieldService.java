package com.valdador.pwfl.administration.processField;

import java.util.List;

public interface ProcessFieldService {

	void saveProcessField(ProcessField processField);

	List<ProcessField> getProcessFields(String processDefId, String activityDefId);

	List<ProcessField> getProcessFieldsForActivity(String processDefId, String activityDefId);
}

package com.valdador.pwfl.workflow.activity;

import java.util.List;

public interface ActivityTranslationService {

	void setDao(ActivityTranslationDao dao);

	List<ActivityTranslationTable> getByDefinitionId(String packageId, String processDefId, String activityDefId);

	ActivityTranslationTable getActivityTranslationTableByDefinitionIdAndLocale(String packageId, String processDefId, String activityDefId, String language);
}

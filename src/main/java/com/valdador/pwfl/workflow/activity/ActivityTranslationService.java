/*
 * Finds the translation rows for one activity definition within a package and process.
 */
package com.valdador.pwfl.workflow.activity;

import java.util.List;

public interface ActivityTranslationService {

	List<ActivityTranslationTable> getByDefinitionId(String packageId, String processDefId, String activityDefId);
}

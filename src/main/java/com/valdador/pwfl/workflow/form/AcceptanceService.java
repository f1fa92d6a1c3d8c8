package com.valdador.pwfl.workflow.form;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

/**
 * Sets process variables when an activity is accepted with an action button.
 */
public interface AcceptanceService {

	Map<String, Object> setVariables(SharkTransaction transaction, String processId, String activityId, String userName,
			Map<String, Object> processContextMap, String buttonDefinition);
}

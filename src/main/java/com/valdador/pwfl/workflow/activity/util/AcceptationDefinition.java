package com.valdador.pwfl.workflow.activity.util;

import com.talrarex.i18n.I18Nxpdl;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * What accepting an activity needs: the activity, the user who accepts it (executor) and the action
 * (button) chosen, the values to set, whether the user need not own the activity and whether the form
 * validators are skipped, and the XPDL translations for the names (the request's when not given).
 */
@Getter
@Setter
public class AcceptationDefinition {

	private final String processId;
	private final String activityId;
	private final String executor;
	private final String actionName;
	private Map<String, Object> contextMap;
	private Boolean ignoreOwnerShip = false;
	private Boolean ignoreValidators = false;
	private I18Nxpdl i18nXpdl;

	public AcceptationDefinition(String processId, String activityId, String executor, String actionName) {
		this.processId = processId;
		this.activityId = activityId;
		this.executor = executor;
		this.actionName = actionName;
	}
}

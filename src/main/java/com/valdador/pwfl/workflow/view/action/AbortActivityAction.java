/*
 * Builds an AbortActivity view action pointing at AbortActivity.do, carrying the process and
 * activity ids under the parameter names ProcessId and ActivityId; unlike the process abort, it
 * passes no fourth constructor argument.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

/**
 * Akcja przerywająca zadanie w procesie.
 */
public class AbortActivityAction extends ViewResultAction {

	private static final String RELATIVE_PATH = "AbortActivity.do";
	private static final String NAME_KEY = "Anuluj_zadanie";
	private static final String PROCESS_ID_NAME = "ProcessId";
	private static final String ACTIVITY_ID_NAME = "ActivityId";

	public AbortActivityAction(String processId, String activityId) {
		super(ViewResultActionType.AbortActivity, NAME_KEY, RELATIVE_PATH);
		setParameter(PROCESS_ID_NAME, processId);
		setParameter(ACTIVITY_ID_NAME, activityId);
	}	
}

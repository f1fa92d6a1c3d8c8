/*
 * Builds a SuspendActivity view action for SuspendActivity.do with ProcessId and ActivityId
 * parameters, passing an extra fourth constructor key; it matches the resume action in every
 * parameter name.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

/**
 * Akcja zawieszająca zadanie w procesie.
 */
public class SuspendActivityAction extends ViewResultAction {

	private static final String RELATIVE_PATH = "SuspendActivity.do";
	private static final String NAME_KEY = "Zawies_zadanie";
	private static final String PROCESS_ID_NAME = "ProcessId";
	private static final String ACTIVITY_ID_NAME = "ActivityId";
	
	public SuspendActivityAction(String processId, String activityId) {
		super(ViewResultActionType.SuspendActivity, NAME_KEY, RELATIVE_PATH,  "Czy_na_pewno_chcesz_zawiesic");
		setParameter(PROCESS_ID_NAME, processId);
		setParameter(ACTIVITY_ID_NAME, activityId);
			
	}
}

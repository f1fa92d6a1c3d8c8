/*
 * Builds a ResumeActivity view action for ResumeActivity.do, carrying the process id as ProcessId
 * and the activity id as ActivityId, and passing an extra fourth constructor key as the suspend
 * and abort-process actions do.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

/**
 * Akcja przywracająca zawieszone zadanie w procesie.
 */
public class ResumeActivityAction extends ViewResultAction {

	private static final String RELATIVE_PATH = "ResumeActivity.do";
	private static final String NAME_KEY = "Przywroc_zadanie";
	private static final String PROCESS_ID_NAME = "ProcessId";
	private static final String ACTIVITY_ID_NAME = "ActivityId";
	
	public ResumeActivityAction(String processId, String activityId) {
		super(ViewResultActionType.ResumeActivity, NAME_KEY, RELATIVE_PATH,  "Czy_na_pewno_chcesz_przywrocic");
		setParameter(PROCESS_ID_NAME, processId);
		setParameter(ACTIVITY_ID_NAME, activityId);		
	}
}

/*
 * Builds an OpenActivity view action for ProcesActivity.do; its ids go under the lower-case names
 * processKey and activityId, unlike the ProcessId and ActivityId names the other actions use.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

/**
 * Akcja otwierająca formularz zadania.
 */
public class OpenActivityAction extends ViewResultAction {

	private static final String RELATIVE_PATH = "ProcesActivity.do";
	private static final String NAME_KEY = "Wykonaj";
	private static final String PROCESS_ID_NAME = "processKey";
	private static final String ACTIVITY_ID_NAME = "activityId";
	private static final String VIEW_ID = "viewId";
	private static final String ACCEPTANCE_SOURCE = "acceptanceSource";
	
	public OpenActivityAction(String processId, String activityId, Long viewId) {
		super(ViewResultActionType.OpenActivity, NAME_KEY, RELATIVE_PATH);
		setParameter(PROCESS_ID_NAME, processId);
		setParameter(ACTIVITY_ID_NAME, activityId);
		// A null viewId leaves out both view parameters; for viewId 42 the action gets viewId "42"
		// and acceptanceSource "view".
		if(viewId != null){
			setParameter(VIEW_ID, viewId.toString());
			setParameter(ACCEPTANCE_SOURCE, "view");
		}
	}	
}

/*
 * Builds a ShowActivityDetails view action for ShowDetailHistory.do: process id as ProcessId,
 * activity id as histActivityId, with view and token parameters added only when they are given.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

import org.apache.commons.lang3.StringUtils;

/**
 * Akcja otwierająca szczegóły zadania.
 */
public class ShowActivityDetailsAction extends ViewResultAction {

	private static final String RELATIVE_PATH = "ShowDetailHistory.do";
	private static final String NAME_KEY = "Szczegoly";
	private static final String PROCESS_ID_NAME = "ProcessId";
	private static final String ACTIVITY_ID_NAME = "histActivityId";
    private static final String VIEW_ID = "viewId";
    private static final String TOKEN = "key";
    private static final String ACCEPTANCE_SOURCE = "acceptanceSource";
	
	public ShowActivityDetailsAction(String processId, String activityId, Long viewId, String token) {
		super(ViewResultActionType.ShowActivityDetails, NAME_KEY, RELATIVE_PATH);
		setParameter(PROCESS_ID_NAME, processId);
		setParameter(ACTIVITY_ID_NAME, activityId);
		// viewId and acceptanceSource are set together or not at all, as in the open-activity
		// action.
		if(viewId != null){
		    setParameter(VIEW_ID, viewId.toString());
            setParameter(ACCEPTANCE_SOURCE, "view");
		}
		// isNotBlank skips null, empty and whitespace-only tokens, so the key parameter is never
		// set to a blank value.
		if(StringUtils.isNotBlank(token)){
		    setParameter(TOKEN, token);
		}
		
	}	
}

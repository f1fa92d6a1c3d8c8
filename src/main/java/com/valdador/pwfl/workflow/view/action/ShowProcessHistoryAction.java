/*
 * Builds a ShowProcessHistory view action for ShowProcessHistory.do with the process id as
 * ProcessId.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

import org.apache.commons.lang3.StringUtils;

/**
 * Akcja otwierająca historie procesu.
 */
public class ShowProcessHistoryAction extends ViewResultAction {

	private static final String RELATIVE_PATH = "ShowProcessHistory.do";
	private static final String NAME_KEY = "Historia";
	private static final String PROCESS_ID_NAME = "ProcessId";
	private static final String TOKEN = "key";
	
	public ShowProcessHistoryAction(String processId, String token) {
		super(ViewResultActionType.ShowProcessHistory, NAME_KEY, RELATIVE_PATH);
		setParameter(PROCESS_ID_NAME, processId);
		// The token becomes the key parameter only when it is not null, empty or whitespace; a
		// token of "  " adds nothing.
		if(StringUtils.isNotBlank(token)){
		    setParameter(TOKEN, token);
		}
	}	
}

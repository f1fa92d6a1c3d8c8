/*
 * Builds an AbortProcess view action for AbortProcess.do with the process id under the ProcessId
 * parameter, passing an extra fourth constructor key beside the name key.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

/**
 * Akcja anulująca proces.
 */
public class AbortProcessAction extends ViewResultAction {

	private static final String RELATIVE_PATH = "AbortProcess.do";
	private static final String NAME_KEY = "Anuluj";
	private static final String PROCESS_ID_NAME = "ProcessId";
	
	public AbortProcessAction(String processId) {
		super(ViewResultActionType.AbortProcess, NAME_KEY, RELATIVE_PATH, "Czy_na_pewno_chcesz_anulowac");
		setParameter(PROCESS_ID_NAME, processId);
	}	
}

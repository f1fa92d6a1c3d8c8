/*
 * Builds a DeleteProcess view action for DeleteProcess.do carrying only the process id, under
 * ProcessId, plus an extra fourth constructor key beside the name key.
 */
package com.valdador.pwfl.workflow.view.action;

import com.valdador.pwfl.workflow.view.ViewResultAction;

/**
 * Akcja usuwająca instancję procesu.
 */
public class DeleteProcessAction extends ViewResultAction {

	private static final String RELATIVE_PATH = "DeleteProcess.do";
	private static final String NAME_KEY = "Usun";
	private static final String PROCESS_ID_NAME = "ProcessId";
	
	public DeleteProcessAction(String processId) {
		super(ViewResultActionType.DeleteProcess, NAME_KEY, RELATIVE_PATH, "Czy_na_pewno_chcesz_usunac");
		setParameter(PROCESS_ID_NAME, processId);
	}	
}

package com.valdador.pwfl.web.ui;

/**
 * Part of the user interface into which scripts are injected ({@link WebScripts}).
 */
public enum UIFragment {

	/** process form */
	FORM,
	/** process history */
	HISTORY,
	/** process editor */
	PWE,
	/** data sources */
	DATASOURCE,
	/** scheduled tasks */
	SCHEDULED_TASK

}

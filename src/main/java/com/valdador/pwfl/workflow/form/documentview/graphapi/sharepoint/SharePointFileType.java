package com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint;

/**
 * In which form a SharePoint file is read: as stored, or converted to PDF by Graph.
 */
public enum SharePointFileType {

	ORIGINAL,
	PDF
}

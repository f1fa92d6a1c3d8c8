package com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive;

/**
 * Format into which OneDrive converts an item; its text is the "format" query value of Microsoft
 * Graph.
 */
public enum OneDriveItemContentFormat {
	PDF;

	@Override
	public String toString() {
		return name().toLowerCase();
	}
}

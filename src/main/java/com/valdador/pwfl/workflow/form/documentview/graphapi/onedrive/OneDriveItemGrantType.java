package com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive;

/**
 * Access to an item in OneDrive: read or write.
 */
public enum OneDriveItemGrantType {
	READ,
	WRITE
}

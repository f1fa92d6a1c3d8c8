package com.valdador.pwfl.workflow.form.documentview.google.drive;

/**
 * Access to a file in Google Drive: read, write, or anyone with the link.
 */
public enum GoogleDriveFileGrantType {
	READ,
	WRITE,
	ANYONE
}

package com.valdador.pwfl.workflow.form.documentview.google.drive.exception;

/**
 * Google Drive refused to change the grants of a file.
 */
public class GoogleDriveRemoveGrantsException extends Exception {

	public GoogleDriveRemoveGrantsException(Throwable cause) {
		super(cause);
	}
}

package com.valdador.pwfl.workflow.form.documentview.google.drive.exception;

/**
 * Google Drive refused to change the grants of a file.
 */
public class GoogleDriveAddGrantsException extends Exception {

	public GoogleDriveAddGrantsException(Throwable cause) {
		super(cause);
	}
}

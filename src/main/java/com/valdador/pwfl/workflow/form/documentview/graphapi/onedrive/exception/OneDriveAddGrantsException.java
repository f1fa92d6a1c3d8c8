package com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception;

/**
 * OneDrive refused to change the grants of an item.
 */
public class OneDriveAddGrantsException extends Exception {

	public OneDriveAddGrantsException(Throwable cause) {
		super(cause);
	}
}

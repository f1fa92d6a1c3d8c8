package com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception;

/**
 * OneDrive refused to change the grants of an item.
 */
public class OneDriveRemoveGrantsException extends Exception {

	public OneDriveRemoveGrantsException(Throwable cause) {
		super(cause);
	}
}

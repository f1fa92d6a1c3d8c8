package com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception;

/**
 * The file of the system has no copy in OneDrive.
 */
public class OneDriveFileNotExistsException extends Exception {

	public OneDriveFileNotExistsException(Long fileId) {
		super("File [" + fileId + "] does not exist in OneDrive");
	}
}

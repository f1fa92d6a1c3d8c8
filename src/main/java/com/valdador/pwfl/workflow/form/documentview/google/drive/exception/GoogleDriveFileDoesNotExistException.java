package com.valdador.pwfl.workflow.form.documentview.google.drive.exception;

/**
 * The file of the system has no copy in Google Drive.
 */
public class GoogleDriveFileDoesNotExistException extends Exception {

	public GoogleDriveFileDoesNotExistException(Long fileId) {
		super("File [" + fileId + "] does not exist in Google Drive");
	}
}

package com.valdador.pwfl.workflow.form.documentview.google.drive;

/**
 * Access to a file in Google Drive: read, write, or anyone with the link.
 */
public enum GoogleDriveFileGrantType {
	READ("reader"),
	WRITE("writer"),
	ANYONE("reader");

	/** The permission role of the Google Drive API. */
	private final String googleGrantValue;

	GoogleDriveFileGrantType(String googleGrantValue) {
		this.googleGrantValue = googleGrantValue;
	}

	public String getGoogleGrantValue() {
		return googleGrantValue;
	}
}

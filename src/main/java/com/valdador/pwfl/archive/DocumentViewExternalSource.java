package com.valdador.pwfl.archive;

/**
 * External service that may show a preview of a document: OneDrive (Office 365) or Google Docs.
 */
public enum DocumentViewExternalSource {
	ONE_DRIVE,
	GOOGLE_DOCS
}

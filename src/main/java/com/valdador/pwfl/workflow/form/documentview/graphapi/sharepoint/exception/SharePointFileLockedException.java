package com.valdador.pwfl.workflow.form.documentview.graphapi.sharepoint.exception;

import com.valdador.pwfl.util.exception.ServiceException;

/**
 * SharePoint refused to change a file because it is locked (e.g. open for editing).
 */
public class SharePointFileLockedException extends ServiceException {

	public SharePointFileLockedException(String message, Throwable cause) {
		super(message, cause);
	}
}

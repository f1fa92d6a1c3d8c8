package com.talrarex.database.documentViews;

import com.valdador.pwfl.archive.WfFile;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * This class response as a model of {@link WfFile}, but with additional parameters
 */
@AllArgsConstructor
public class WfFileWithDocumentViewInfo {

	/**
	 * Represents a field storing object of WfFile.
	 */
	@Getter
	private WfFile wfFile;

	/**
	 * Determines whether file is allowed to open with office 365.
	 */
	@Getter
	private boolean allowDisplayByOffice365;

	/**
	 * Determines whether file is allowed to open with google docs viewer.
	 */
	@Getter
	private boolean allowDisplayByGoogleDocs;

	/**
	 * Determines whether a document view is defined for the user.
	 */
	@Getter
	private boolean documentViewDefinedForUser;

	/**
	 * Only the two display flags can change after construction; the file and the per-user view
	 * flag stay as given.
	 */
	public void setAllowDisplayByOffice365(boolean allowDisplayByOffice365) {
		this.allowDisplayByOffice365 = allowDisplayByOffice365;
	}

	/**
	 * Arguments to the generated all-args constructor follow field order: file, Office 365 flag,
	 * Google Docs flag, then the per-user flag.
	 */
	public void setAllowDisplayByGoogleDocs(boolean allowDisplayByGoogleDocs) {
		this.allowDisplayByGoogleDocs = allowDisplayByGoogleDocs;
	}
}

package com.valdador.pwfl.workflow.form.documentview.google.drive;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Format into which Google Drive exports (converts) a file, with its MIME type.
 */
@Getter
@AllArgsConstructor
public enum GoogleDriveFileContentFormat {
	PDF("application/pdf");

	private final String mimetype;
}

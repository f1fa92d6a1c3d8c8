package com.valdador.pwfl.archive.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Orders of archive files (WfFile); the value is the property path sorted on.
 */
@Getter
@AllArgsConstructor
public enum FileSorter {

	DEFAULT_FILE_SORTER("fileDate"),

	ATTACH_TO_PROCESS_DATE_SORTER("activityDocuments.date"),

	FILE_ID("id");

	private final String value;
}

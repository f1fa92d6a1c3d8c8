package com.valdador.pwfl.archive.util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * What is needed to add a document to the archive: the file (name and content), its class and
 * index values (index id -> value), who adds it and, optionally, the process/activity to attach
 * it to.
 */
@Getter
@Setter
@NoArgsConstructor
public class DocumentDefinition {

	private String fileName;

	private InputStream inputStream;

	private String description;

	private Long documentClassId;

	private Map<Long, Object> indexes = new HashMap<>();

	private String userName;

	private String processId;

	private String activityId;

	/**
	 * Text read from the file by OCR, indexed for full text search with the document.
	 */
	private String OCRContent;

	/**
	 * Store the file as a new version of the document with the same index values.
	 */
	private boolean saveAsNewVersion;

	/**
	 * With saveAsNewVersion: the document must match all index values, not only the given ones.
	 */
	private Boolean exactIndexesCheck = Boolean.FALSE;

	private boolean attachToClosedActivities;
}

package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.archive.WfFile;

import java.io.InputStream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * A file opened by a user (in a process/activity or in the archive): its content stream as the read
 * events and hooks left it, its mime type, extension and name, and whether the view must be
 * sandboxed (null - not decided by any hook).
 */
@Getter
@Setter
@AllArgsConstructor
public class OpenedFileContext {

	private InputStream inputStream;
	private String mimeType;
	private WfFile wfFile;
	private String processId;
	private String activityId;
	private String userName;
	private String extension;
	private Boolean sandbox;
	private String fileName;

	public OpenedFileContext(InputStream inputStream, String mimeType, WfFile wfFile, String processId,
			String activityId, String userName, String extension) {
		this(inputStream, mimeType, wfFile, processId, activityId, userName, extension, null,
				wfFile != null ? wfFile.getFileName() : null);
	}
}

package com.valdador.pwfl.workflow.support;

import com.valdador.pwfl.archive.WfFile;

import java.io.InputStream;

/**
 * A bean changing the content of a file as it is read; returns the stream to read further.
 */
public interface ReadFileEvent {

	InputStream execute(InputStream is, WfFile wfFile, String mimeType, String processId, String activityId,
			String userName) throws Exception;
}

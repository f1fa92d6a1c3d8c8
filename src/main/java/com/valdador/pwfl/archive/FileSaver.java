/*
 * Declares how files are stored as WfFile records and tied to processes and activities;
 * FileServiceImpl exposes it through getFileSaver and forwards its own checkIn to it.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.AddFileResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDocumentCommon;
import java.util.Collection;

public interface FileSaver {

	WfFile attachFileToProcess(Long fileId, String userName, String processId, String activityId, boolean acceptClosed);

	/**
	 * FileServiceImpl calls this after changing a version chain's newest file, passing the file
	 * that is now newest first and the file it replaced second.
	 */
	WfFile updateAttachedFileToProcess(Long fileId, Long parentFileId, String userName);

	WfFile addFile(DocumentDefinition definition);

	AddFileResultMeta addFileWithMetaResult(DocumentDefinition definition);

	Long checkIn(DocumentDefinition fileDefinition, Long parentFileId, String comment) throws Exception;

	WfFile attachFileToProcess(Long fileId, String userName, String processId, String activityId);
}

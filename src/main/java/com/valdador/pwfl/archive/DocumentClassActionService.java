/*
 * Runs the actions of a document's class for an event, either inside a process at an activity or
 * in the archive, each optionally told the save made a new version.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.BaseFinder;
import com.talrarex.util.documents.DocumentEventTypes;

public interface DocumentClassActionService extends BaseFinder<DocumentClassAction, Long> {

	void executeProcessActions(WfDocument document, DocumentEventTypes type, String processId, String activityId);

	void executeProcessActions(WfDocument document, DocumentEventTypes type, String processId, String activityId, Boolean savedAsNewVersion);

	void executeArchiveActions(WfDocument document, DocumentEventTypes type);

	void executeArchiveActions(WfDocument document, DocumentEventTypes type, Boolean savedAsNewVersion);
}

/*
 * Declares the operations on links between archived files and processes or activities: saving,
 * deleting and detaching links, listing and scrolling them by file or process, and checking
 * whether a file id is tied to a user's tasks.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.support.EntityScroll;
import java.util.Collection;
import java.util.List;

public interface ActivityDocumentService {

	Long save(ActivityDocument ad);

	void detachDocument(Long fileId, String processId);

	void detachDocument(WfDocument document, String processId);

	/**
	 * Each detachment can take either a document or a file id, and the activity variants limit it
	 * to one activity of the process.
	 */
	void detachDocumentFromActivity(WfDocument document, String processId, String activityId);

	void detachDocumentFromActivity(Long fileId, String processId, String activityId);

	void detachDocumentsFromActivity(List<Long> fileId, String processId, String activityId);

	void detachAllDocumentsFromProcess(String processId);

	void delete(ActivityDocument ad);

	List<ActivityDocument> getActivityDocuments(Long fileId, String... joins);

	EntityScroll<String> scrollProcessesByFileId(Long fileId);

	boolean existsDocumentIn(Collection<ActivityDocumentCommon> sourceDocuments, ActivityDocumentCommon targetDocument);

	List<ActivityDocumentCommon> getProcessAndActivityDocuments(String processId, Long fileId);

	boolean existsFileIdForUserTasks(long fileId, String username);

	boolean existsFileIdForUserTasksWithSubstitutions(long fileId, String username);

	boolean existsFileIdForOrganizationalUnitTasks(long fileId, String username);

	boolean existsFileIdForSubordinateOrganizationalUnitsTasks(long fileId, String username);
}

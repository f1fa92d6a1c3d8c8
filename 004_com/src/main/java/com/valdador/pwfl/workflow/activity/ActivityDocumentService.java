package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.support.EntityScroll;
import java.util.Collection;
import java.util.List;
import org.enhydra.shark.api.SharkTransaction;

public interface ActivityDocumentService {

	void setDao(ActivityDocumentDao dao);

	Long save(ActivityDocument ad);

	void updateActivityDocument(ActivityDocument ad);

	boolean hasDocuments(ActivityEntity act);

	void detachDocument(Long fileId, String processId);

	void detachDocument(WfDocument document, String processId);

	void detachDocumentFromActivity(WfDocument document, String processId, String activityId);

	void detachDocumentFromActivity(Long fileId, String processId, String activityId);

	void detachDocumentsFromActivity(List<Long> fileId, String processId, String activityId);

	void detachAllDocumentsFromProcess(String processId);

	void delete(ActivityDocument ad);

	List<ActivityDocument> getActivityDocuments(Long fileId);

	List<ActivityDocument> getActivityDocuments(Long fileId, String... joins);

	EntityScroll<ActivityDocument> scrollActivityDocuments(Long fileId, String... joins);

	EntityScroll<String> scrollProcessesByFileId(Long fileId);

	List<ActivityDocument> getActivityDocuments(String processId, String activityId, String... joins);

	void rewriteProcessDocuments(String sourceProcessId, String targetActivityId, List<String> sourceActivitiesIds, SharkTransaction st);

	void rewriteProcessDocuments(String sourceProcessId, List<String> sourceActivitiesIds, String targetProcessId, String targetActivityId);

	boolean existsDocumentIn(Collection<ActivityDocumentCommon> sourceDocuments, ActivityDocumentCommon targetDocument);

	ActivityDocument getActivityDocument(long fileId, String activityId);

	List<ActivityDocumentCommon> getProcessAndActivityDocuments(String processId, Long fileId);

	ActivityDocument getOnlyProcessDocument(long fileId, String processId);

	boolean existsFileIdForUserTasks(long fileId, String username);

	boolean existsFileIdForUserTasksWithSubstitutions(long fileId, String username);

	boolean existsFileIdForOrganizationalUnitTasks(long fileId, String username);

	boolean existsFileIdForSubordinateOrganizationalUnitsTasks(long fileId, String username);
}

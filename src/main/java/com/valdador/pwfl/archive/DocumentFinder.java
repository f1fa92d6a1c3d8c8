/*
 * Declares the lookups for archived documents. Single documents are found by document id or file
 * id within one class. Paged index searches return either a page with the total count or only a
 * page, and the per-user variants narrow them to what that user may read. Other lookups cover
 * documents attached to a process or its activities, documents past expiry, and per-process or
 * per-activity counts.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import java.util.List;
import java.util.Map;

public interface DocumentFinder {

	/**
	 * Returns the document with this id from its class's index table, or null when there is none.
	 */
	WfDocument getDocument(Long documentId, Long documentClassId);

	WfDocument findByFileId(Long fileId, Long documentClassId);

	/**
	 * Each map entry becomes an equality test on the index with that id.
	 */
	CountedResult<WfDocument> findByIndexes(Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	/**
	 * Adds the user's read-protection condition to the filters; a blank username fails an
	 * assertion.
	 */
	CountedResult<WfDocument> findByIndexesForUser(String username, Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	CountedResult<WfDocument> findByIndexes(Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	CountedResult<WfDocument> findByIndexesForUser(String username, Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	/**
	 * The caller supplies the class's index list, and only the page is returned, with no count
	 * query.
	 */
	List<WfDocument> findByIndexesForUser(String username, Long documentClassId, List<DocumentClassIndex> documentClassIndices, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	List<WfDocument> findByIndexes(Long documentClassId, List<DocumentClassIndex> documentClassIndices, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	/**
	 * Fetches at most one row with no sorter, so when several documents match, database order
	 * picks the result; returns null when none match.
	 */
	WfDocument findOneByIndexes(Long documentClassId, List<IndexFilter> indexFilter);

	List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... joins);

	List<WfDocument> getDocumentsFromProcess(String processId, String... joins);

	/**
	 * Always joins the document class and keeps documents whose class name equals docClassName
	 * exactly.
	 */
	List<WfDocument> getDocumentsFromProcessAndClass(String processId, String docClassName, String... joins);

	List<WfDocument> getDocumentsFromOpenedActivities(String processId, String... joins);

	/**
	 * Collects, across every document class, documents whose expiration date is before now and
	 * whose expired flag is still 0.
	 */
	List<WfDocument> findExpiredDocuments();

	List<ProcessDocumentCount> getDocumentCountForProcesses( List<String> processIds);

	List<ActivityDocumentCount> getDocumentCountForActivities( List<ProcessActivity> activities);
}

/*
 * Declares queries for archive files and their versions: by index values of a document class, by
 * process or activity links, by class, and by guid. There are also counts of process and activity
 * documents.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.archive.util.FileSorter;
import com.valdador.pwfl.search.CountedResult;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;

public interface FileFinder extends BaseFinder<WfFile, Long> {

	/**
	 * Keys are index ids. In FileFinderImpl a null map matches every file of the class, and
	 * entries with null values bind no parameter.
	 */
	List<WfFile> findByIndexes(Map<Long, Object> indexes, Long docClassId);

	WfFileVersion getVersionForFile(Long fileId);

	WfFileVersion getFileVersion(Long id);

	/**
	 * Each joins entry is an association path that FileFinderImpl fetches in the same query.
	 */
	List<WfFile> getDocumentsFromProcess(String processId, String... joins);

	List<WfFile> getDocumentsFromOpenedActivities(String processId, String... joins);

	List<WfFile> getDocumentsFromActivity(String processId, String activityId, String... joins);

	List<WfFileVersion> getAllVersionsForFile(Long fileId);

	List<WfFile> getDocumentsFromDocumentClass(String documentClassId, Integer offset, Integer limit);

	/**
	 * A null limit returns every matching file.
	 */
	List<WfFile> getDocumentsWithoutGuidFromDocumentClass(long documentClassId, @Nullable Integer limit);

	/**
	 * Counts each file once, even when it has several activity links.
	 */
	Long getDocumentsFromProcessCount(String processId);

	Long getDocumentsFromActivityCount(String processId, String activityId);

	List<WfFile> findByIndexes(Map<Long, Object> indexes, Long docClassId, Integer start, Integer limit);

	List<WfFile> getDocumentsFromProcess(String processId, FileSorter sorter, String... joins);

	List<WfFile> getDocumentsFromOpenedActivities(String processId, FileSorter sorter, String... joins);

	List<WfFile> getDocumentsFromActivity(String processId, String activityId, FileSorter sorter, String... joins);

	/**
	 * Returns null for a null guid or when no file matches.
	 */
	WfFile findByGuid(UUID guid);
}

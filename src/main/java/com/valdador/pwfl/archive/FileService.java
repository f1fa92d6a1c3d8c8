/*
 * Declares operations on WfFile records: deleting files with their versions, reading and rewriting
 * a file's index values, check-out and check-in, and opening a file's content as a stream.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableService;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface FileService extends EditableService<WfFile, Long> {

	void deleteFile(Long fileId);

	void delete(WfFile file);

	Map<String, Object> getIndexData(long fileId, long dcId);

	void changeFileIndexes(Long fileId, Map<Long, Object> indexes);

	WfFileVersion getVersionForFile(Long fileId);

	/**
	 * With addMissing, FileServiceImpl converts every index of the class and treats absent ones as
	 * null; without it, an id the class lacks throws IllegalArgumentException.
	 */
	Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId, boolean addMissing);

	Map<Long, Object> getFileIndexes(Long fileId, Long dcId);

	void checkOut(Long fileId, String userName);

	Long checkIn(DocumentDefinition fileDefinition, Long parentFileId, String comment) throws Exception;

	FileSaver getFileSaver();

	WfFile getFile(Long fileId, String... joins);

	void updateFile(WfFile file);

	/**
	 * The caller owns the returned stream and must close it.
	 */
	InputStream getFileInputStream(Long fileId);

	long countFilesWithoutGuid(Long docClassId);

	Long getNewestVersionFileId(Long fileId);

	void changeFileIndexes(Long fileId, Map<Long, Object> indexes, boolean saveAsNewVersion);

	Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId);
}

package com.talrarex.database.files;

import java.util.ArrayList;
import java.util.List;

/**
 * Operacje na wersjach plikow archiwum.
 */
public class FileVersionsManager {

	/** uprawnienia, przy ktorych wyszukiwanie nie jest ograniczane do dokumentow uprawnionych */
	private static final long ALL_RIGHTS = -651234;

	/**
	 * Najnowsza wersja dokumentu o podanym pliku w podanej klasie dokumentow lub null, gdy
	 * dokumentu nie ma.
	 */
	public ExtendedDocumentData findNewestVersion(Long fileId, String userName, String docClassId) {
		List<Object> fileIds = new ArrayList<Object>();
		fileIds.add(fileId);
		List<Long> newestIds = DocumentSearch.findFileIdsOfNewestVersions(fileIds);
		Long newestId = newestIds.isEmpty() || newestIds.get(0) == null ? fileId : newestIds.get(0);

		List<ExtendedDocumentData> documents = new DocumentSearch(userName, ALL_RIGHTS)
				.addDocClassRestriction(docClassId)
				.addFileIdInRestriction(newestId)
				.list();
		return documents.isEmpty() ? null : documents.get(0);
	}
}

package com.valdador.pwfl.archive;

import com.talrarex.util.DocumentData;

/**
 * Index values of documents of a document class.
 */
public interface DocumentDataService {

	DocumentData getDocumentDataByFileId(Long docClassId, Long fileId);

	void deleteDocumentIndexes(Long docClassId, Long documentId);

	DocumentData getDocumentData(Long docClassId, Long documentId);
}

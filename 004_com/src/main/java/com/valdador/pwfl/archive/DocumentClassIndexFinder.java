package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.search.Sorter;
import java.util.List;

public interface DocumentClassIndexFinder extends BaseFinder<DocumentClassIndex, Long> {

	List<DocumentClassIndex> findByDocumentClass(Long docClassId);

	List<DocumentClassIndex> findByDocumentClass(Long docClassId, Sorter sorter);

	/**
	 * The index of the id with the given associations fetched, or null (the same as get).
	 */
	default DocumentClassIndex findById(Long id, String... joins) {
		return get(id, joins);
	}
}

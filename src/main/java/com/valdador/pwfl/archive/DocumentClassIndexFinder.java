package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.translation.configElements.DocumentClassIndexTranslation;

import java.util.List;
import java.util.Locale;

public interface DocumentClassIndexFinder extends BaseFinder<DocumentClassIndex, Long> {

	List<DocumentClassIndex> findByDocumentClass(Long docClassId);

	List<DocumentClassIndex> findByDocumentClass(Long docClassId, Sorter sorter);

	/**
	 * Translations of document class indexes into the language of the locale (its language tag).
	 */
	List<DocumentClassIndexTranslation> findDocumentClassIndexTranslationsForLocale(Locale locale, String... joins);

	/**
	 * The index of the id with the given associations fetched, or null (the same as get).
	 */
	default DocumentClassIndex findById(Long id, String... joins) {
		return get(id, joins);
	}
}

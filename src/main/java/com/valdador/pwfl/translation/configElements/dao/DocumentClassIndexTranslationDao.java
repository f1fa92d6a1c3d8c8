/*
 * Declares data access for document class index translations: the inherited editable operations
 * with Long ids, a lookup by locale and an existence check.
 */
package com.valdador.pwfl.translation.configElements.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.DocumentClassIndexTranslation;

import java.util.List;
import java.util.Locale;

public interface DocumentClassIndexTranslationDao extends EditableDao<DocumentClassIndexTranslation, Long> {

	/**
	 * Because keys is varargs, a call with only a locale passes keys as an empty array.
	 */
	List<DocumentClassIndexTranslation> findByLocale(Locale locale, String ... keys);
    boolean translationExists(DocumentClassIndexTranslation dto);
	
}

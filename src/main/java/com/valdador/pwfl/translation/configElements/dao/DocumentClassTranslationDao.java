/*
 * Declares data access for document class translations, adding a locale lookup with optional keys
 * and an existence check to the inherited editable operations.
 */
package com.valdador.pwfl.translation.configElements.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.DocumentClassTranslation;

import java.util.List;
import java.util.Locale;

public interface DocumentClassTranslationDao extends EditableDao<DocumentClassTranslation, Long> {

	List<DocumentClassTranslation> findByLocale(Locale locale, String ... keys);
    boolean translationExists(DocumentClassTranslation dto);
	
}

/*
 * Declares data access for link translations, adding a locale lookup with optional keys and an
 * existence check to the inherited editable operations.
 */
package com.valdador.pwfl.translation.configElements.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.LinkTranslation;

import java.util.List;
import java.util.Locale;

public interface LinkTranslationDao extends EditableDao<LinkTranslation, Long> {

	List<LinkTranslation> findByLocale(Locale locale, String ... keys);
    boolean translationExists(LinkTranslation dto);
	
}

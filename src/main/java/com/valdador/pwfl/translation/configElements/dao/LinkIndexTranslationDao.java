/*
 * Declares data access for link index translations: inherited editable operations keyed by Long, a
 * lookup by locale and optional keys, and an existence check.
 */
package com.valdador.pwfl.translation.configElements.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.LinkIndexTranslation;

import java.util.List;
import java.util.Locale;

public interface LinkIndexTranslationDao extends EditableDao<LinkIndexTranslation, Long> {

	List<LinkIndexTranslation> findByLocale(Locale locale, String ... keys);
    boolean translationExists(LinkIndexTranslation dto);
	
}

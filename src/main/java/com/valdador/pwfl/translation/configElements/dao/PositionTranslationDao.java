/*
 * Declares data access for position translations, adding a lookup by locale with optional keys and
 * an existence check to the inherited editable operations.
 */
package com.valdador.pwfl.translation.configElements.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.PositionTranslation;

import java.util.List;
import java.util.Locale;

public interface PositionTranslationDao extends EditableDao<PositionTranslation, Long> {

	List<PositionTranslation> findByLocale(Locale locale, String ... keys);
    boolean translationExists(PositionTranslation dto);
	
}

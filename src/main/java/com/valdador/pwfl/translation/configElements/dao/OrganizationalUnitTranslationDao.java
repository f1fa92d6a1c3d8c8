/*
 * Declares data access for organizational unit translations: inherited editable operations with
 * Long ids, a lookup by locale that takes optional keys, and an existence check.
 */
package com.valdador.pwfl.translation.configElements.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.OrganizationalUnitTranslation;

import java.util.List;
import java.util.Locale;

public interface OrganizationalUnitTranslationDao extends EditableDao<OrganizationalUnitTranslation, Long> {

	List<OrganizationalUnitTranslation> findByLocale(Locale locale, String ... keys);
    boolean translationExists(OrganizationalUnitTranslation dto);
	
}

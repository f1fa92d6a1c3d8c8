package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.dashboard.internal.UserDashboardTranslation;
import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.List;
import java.util.Locale;

/**
 * Data access for translations of user dashboards; locales are stored as language tags.
 */
public interface DashboardTranslationDao extends EditableDao<UserDashboardTranslation, Long> {

	/**
	 * Translations of one locale, with the given associations fetched.
	 */
	List<UserDashboardTranslation> findByLocale(Locale locale, String... joins);

	/**
	 * Whether a translation of the same dashboard, field and locale exists.
	 */
	boolean translationExists(UserDashboardTranslation translation);

	/**
	 * The translated value of the dashboard's field in the locale; null when none.
	 */
	String getUserDashboardTranslation(Long dashboardId, TranslatedFieldType fieldType, Locale locale);

}

/*
 * Declares lookups for UserSearchViewTranslation rows on top of the editable DAO: all rows of one
 * locale, with optional join fetches, and a duplicate check.
 */
package com.valdador.pwfl.view;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.UserSearchViewTranslation;

import java.util.List;
import java.util.Locale;

public interface UserSearchViewTranslationDao extends EditableDao<UserSearchViewTranslation, Long> {
    List<UserSearchViewTranslation> findByLocale(Locale locale, String... fetches);

    boolean translationExists(UserSearchViewTranslation translation);
}

/*
 * Data access contract for per-locale translations of user password policy profiles, extending the
 * shared editable DAO with lookup and existence checks.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.UserPasswordPolicyProfileTranslation;

import java.util.List;
import java.util.Locale;

public interface UserPasswordPolicyProfileTranslationDao extends EditableDao<UserPasswordPolicyProfileTranslation, Long> {

    /**
     * Each name in joins is a property to load eagerly with the matching translations.
     */
    List<UserPasswordPolicyProfileTranslation> findByLocale(Locale locale, String... joins);

    boolean translationExists(UserPasswordPolicyProfileTranslation userProfileTranslation);
}

/*
 * Implements the translation entry lookups as Hibernate DetachedCriteria queries run through the
 * inherited findByCriteria and findOne. Entries whose source is custom-messages count as custom
 * and all others as system.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class TranslationEntryDaoImpl extends HibernateEditableDao<TranslationEntry, Long> implements TranslationEntryDao {

    @Override
    public List<TranslationEntry> findSystemTranslationsForLocale(Locale locale) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(TranslationEntry.class);
        // Compares the full language tag, e.g. Locale.US matches only rows stored as en-US.
        detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
        detachedCriteria.add(Restrictions.ne("source", "custom-messages"));

        return findByCriteria(detachedCriteria);
    }

    @Override
    public List<TranslationEntry> findCustomTranslationsForLocale(Locale locale) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(TranslationEntry.class);
        detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
        detachedCriteria.add(Restrictions.eq("source", "custom-messages"));

        return findByCriteria(detachedCriteria);
    }

    @Override
    public Optional<TranslationEntry> findTranslation(String source, String key, Locale locale, TranslatorScope scope) {
        DetachedCriteria dc = DetachedCriteria.forClass(TranslationEntry.class);
        dc.add(Restrictions.eq("source", source));
        dc.add(Restrictions.eq("key", key));
        // Only the lowercased language is compared, so Locale.US and Locale.ENGLISH both match
        // rows stored as en; no matching row gives an empty Optional.
        dc.add(Restrictions.eq("locale", locale.getLanguage().toLowerCase()));
        dc.add(Restrictions.eq("scope", scope));

        TranslationEntry foundMessage = findOne(dc);
        return Optional.ofNullable(foundMessage);
    }

    @Override
    public List<TranslationEntry> findTranslations(String source, Locale locale, TranslatorScope scope) {
        DetachedCriteria dc = DetachedCriteria.forClass(TranslationEntry.class);
        dc.add(Restrictions.eq("source", source));
        // Uses the same language-only match as findTranslation, not the language tag used by the
        // locale-only finders.
        dc.add(Restrictions.eq("locale", locale.getLanguage().toLowerCase()));
        dc.add(Restrictions.eq("scope", scope));

        return findByCriteria(dc);
    }

}

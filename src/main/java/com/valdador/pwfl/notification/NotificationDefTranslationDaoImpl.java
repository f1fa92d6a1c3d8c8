/*
 * Implements the translation queries with Hibernate detached criteria, run through the inherited
 * finder and counter.
 */
package com.valdador.pwfl.notification;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.NotificationDefTranslation;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class NotificationDefTranslationDaoImpl extends HibernateEditableDao<NotificationDefTranslation, Long>
        implements NotificationDefTranslationDao
{

    @Override
    public List<NotificationDefTranslation> findByLocale(Locale locale, String... joins)
    {
        DetachedCriteria dc = DetachedCriteria.forClass(NotificationDefTranslation.class);
        // Compares against the locale's language tag, such as "pl-PL" for Polish in Poland or "en"
        // for Locale.ENGLISH.
        dc.add(Restrictions.eq("locale", locale.toLanguageTag()));
        // Each join name switches that association to join fetching in the same query; no names
        // leaves default fetching.
        for (String join : joins)
            dc.setFetchMode(join, FetchMode.JOIN);
        return findByCriteria(dc);
    }

    @Override
    public boolean translationExists(NotificationDefTranslation notificationDefTranslation)
    {
        DetachedCriteria dc = DetachedCriteria.forClass(NotificationDefTranslation.class);
        // Uses the translation's own stored locale string, and the result is true when at least
        // one row matches all three values.
        dc.add(Restrictions.eq("locale", notificationDefTranslation.getLocale()));
        dc.add(Restrictions.eq("translatedEntity", notificationDefTranslation.getTranslatedEntity()));
        dc.add(Restrictions.eq("translatedFieldType", notificationDefTranslation.getTranslatedFieldType()));
        return countByCriteria(dc) > 0;
    }

}

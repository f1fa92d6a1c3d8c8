/*
 * Hibernate criteria versions of the category translation queries, built on the
 * HibernateEditableDao helpers findByCriteria and countByCriteria.
 */
package com.valdador.pwfl.administration.scheduledtask.dao;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.ScheduledTaskCategoryTranslation;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ScheduledTaskCategoryTranslationDAOImpl extends HibernateEditableDao<ScheduledTaskCategoryTranslation, Long>
        implements ScheduledTaskCategoryTranslationDAO {

    @Override
    public List<ScheduledTaskCategoryTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ScheduledTaskCategoryTranslation.class);
        // The locale column is compared with the language tag string, for example Locale.US
        // becomes "en-US".
        detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
        // Each named association switches to join fetching so it loads in the same query. Passing
        // no names adds no joins.
        for (String join : joins) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }
        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(ScheduledTaskCategoryTranslation categoryTranslation) {
        // A translation exists when a row matches locale, translated entity and translated field
        // type. Id and translated text are not compared, so this finds duplicates of the same
        // slot.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ScheduledTaskCategoryTranslation.class);
        detachedCriteria.add(Restrictions.eq("locale", categoryTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", categoryTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", categoryTranslation.getTranslatedFieldType()));
        return countByCriteria(detachedCriteria) > 0;
    }
}

/*
 * DAO contract for scheduled-task category translations, adding a locale lookup and an existence
 * check to the generic editable DAO.
 */
package com.valdador.pwfl.administration.scheduledtask.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.translation.configElements.ScheduledTaskCategoryTranslation;

import java.util.List;
import java.util.Locale;

public interface ScheduledTaskCategoryTranslationDAO extends EditableDao<ScheduledTaskCategoryTranslation, Long> {

    /**
     * joins names associations to fetch together with each result.
     */
    List<ScheduledTaskCategoryTranslation> findByLocale(Locale locale, String... joins);

    boolean translationExists(ScheduledTaskCategoryTranslation categoryTranslation);
}

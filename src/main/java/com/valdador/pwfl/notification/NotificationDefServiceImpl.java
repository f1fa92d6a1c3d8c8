/*
 * Transactional service over notification definitions and their translations, built on a generic
 * finder whose dao field it sets. Plain reads go to the definition, recipient and translation
 * DAOs. Translation writes first check existence and uniqueness, and they report problems as
 * ServiceException with localized messages. Translated field lookups go through a shared
 * translations cache. The cache is handed a database query that falls back to the definition's own
 * column when the locale has no translation.
 */
package com.valdador.pwfl.notification;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.NotificationDefTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class NotificationDefServiceImpl extends BaseFinderImpl<NotificationDefTable, Long, NotificationDefDao>
        implements NotificationDefService
{

    @Autowired
    private NotificationDefTranslationDao translationDao;

    @Autowired
    private NotificationRecipientDao recipientDao;

    @Autowired
    private QueryExecutor queryExecutor;

    @Autowired
    private ConfigElementTranslationsCache configElementTranslationsCache;

    /**
     * Injected setter fills the dao field inherited from BaseFinderImpl; getAllNotificationDefs
     * and addNotificationDefTranslation read through it.
     */
    @Autowired
    public void setDao(NotificationDefDao dao)
    {
        this.dao = dao;
    }

    @Override
    public List<NotificationDefTable> getAllNotificationDefs()
    {
        return dao.getAll();
    }

    @Override
    public List<NotificationProcActTable> getAllProcessesNotificationActivities()
    {
        // Runs a criteria with no restrictions in the Hibernate session supplied by the
        // transaction wrapper, so every notification activity row is returned.
        return TransactionWrapper.get()
                .doInHibernateTransaction(session ->
                {
                    DetachedCriteria dc = DetachedCriteria.forClass(NotificationProcActTable.class);
                    return dc.getExecutableCriteria(session)
                            .list();
                });
    }

    @Override
    public List<NotificationRecipientTable> getAllProcessesNotificationsRecipients()
    {
        return recipientDao.getAll();
    }

    @Override
    public List<NotificationDefTranslation> getNotificationDefTranslationsForLocale(Locale locale,
            String... joins)
    {
        return translationDao.findByLocale(locale, joins);
    }

    @Override
    public void deleteNotificationDefTranslationsForLocale(Locale locale)
    {
        // Loads the locale's translations without joins and deletes them one at a time; a locale
        // with none deletes nothing.
        translationDao.findByLocale(locale)
                .forEach(translation -> translationDao.delete(translation));
    }

    @Override
    public Long addNotificationDefTranslation(Long notificationDefId,
            NotificationDefTranslation notificationDefTranslation)
    {
        // A translation that already carries its definition is kept as is, and notificationDefId
        // is then not used. Otherwise the id must name an existing definition or a
        // ServiceException is thrown.
        if (notificationDefTranslation.getTranslatedEntity() == null)
        {
            NotificationDefTable notificationDef = dao.get(notificationDefId);
            if (notificationDef == null)
                throw new ServiceException(
                        MessageHelper.getMessage("Powiadomienie_email_nie_istnieje",
                                notificationDefId));
            notificationDefTranslation.setTranslatedEntity(notificationDef);
        }
        // Validation runs after the entity is attached, because it rejects a translation whose
        // entity is still null.
        validateTranslation(notificationDefTranslation);
        return translationDao.save(notificationDefTranslation);
    }

    @Override
    public void updateNotificationDefTranslation(Long id, String newValue)
    {
        NotificationDefTranslation notificationDefTranslation = translationDao.get(id);
        if (notificationDefTranslation == null)
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_powiadomienia_email_nie_istnieje",
                    id));
        // Only the value is replaced; locale, entity and field type stay as stored.
        notificationDefTranslation.setValue(newValue);
        translationDao.update(notificationDefTranslation);
    }

    @Override
    public void deleteNotificationDefTranslation(Long id)
    {
        NotificationDefTranslation notificationDefTranslation = translationDao.get(id);
        if (notificationDefTranslation == null)
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_powiadomienia_email_nie_istnieje",
                    id));
        translationDao.delete(notificationDefTranslation);
    }

    @Transactional
    @Override
    public String getNotificationDefTranslation(Long entityId, TranslatedFieldType fieldType)
    {
        // Takes the locale that Spring's LocaleContextHolder binds to the current thread.
        return getNotificationDefTranslation(entityId, fieldType, LocaleContextHolder.getLocale());

    }

    @Override
    @Transactional
    public String getNotificationDefTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale)
    {
        // Keys the cache by locale, the EMAIL_SUBJECT element type, entity id and field type. It
        // passes a supplier that reads the value from the database through
        // getNotificationDefTranslationFromBase.
        return configElementTranslationsCache.getTranslation(
                locale,
                TranslatedConfigElementType.EMAIL_SUBJECT,
                entityId,
                fieldType,
                () -> getNotificationDefTranslationFromBase(entityId, fieldType, locale));
    }

    @Transactional
    @Override
    public void deleteNotificationRecipientsByResourceId(String resourceId, String resourceType)
    {
        // Loads every recipient for the resource id and type and deletes each one; no match
        // deletes nothing.
        recipientDao.getRecipientsForResource(resourceId, resourceType)
                .forEach(recipientDao::delete);
    }

    /**
     * Builds one HQL query with a correlated subquery that selects the translation for the
     * definition, the locale language and the field type. COALESCE returns that value, or the
     * definition's own column when no translation exists. For SUBJECT the select becomes
     * COALESCE((subquery), p.subject) for the row with the given id. The first result row is read,
     * so entityId is expected to name an existing definition, and a null result is returned as an
     * empty string.
     */
    private String getNotificationDefTranslationFromBase(Long entityId, TranslatedFieldType fieldType, Locale locale)
    {
        String hqlQueryTranslation = "SELECT pt.value FROM NotificationDefTranslation pt WHERE pt.translatedEntity = p AND pt.locale=:locale AND pt.translatedFieldType=:fieldType";
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " + getNotificationDefColumnNameForFieldType(
                fieldType) + ") FROM NotificationDefTable p WHERE p.id=:entityId";
        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", entityId);
        // Binds the language only, so Locale pl_PL is matched as "pl".
        query.setString("locale", locale.getLanguage());
        query.setString("fieldType", fieldType.toString());
        return (String) Optional.ofNullable(query.list()
                .get(0))
                .orElse("");
    }

    private String getNotificationDefColumnNameForFieldType(TranslatedFieldType fieldType)
    {
        // Only SUBJECT maps to a column; every other field type falls through the switch to the
        // ServiceException below.
        switch (fieldType)
        {
            case SUBJECT:
                return "p.subject";
        }
        throw new ServiceException(
                "Wrong translated field type - " + fieldType.name() + " for NotificationDef entity");
    }

    private void validateTranslation(NotificationDefTranslation notificationDefTranslation)
    {
        // Rejects a translation that lacks its entity or field type. It then rejects one whose
        // locale, entity and field type match a stored translation, so this path adds at most one
        // row per such triple.
        if (notificationDefTranslation.getTranslatedEntity() == null
                || notificationDefTranslation.getTranslatedFieldType() == null)
            throw new ServiceException(
                    MessageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));

        if (translationDao.translationExists(notificationDefTranslation))
            throw new ServiceException(
                    MessageHelper.getMessage("Tlumaczenie_dla_powiadomienia_email_juz_istnieje",
                            notificationDefTranslation.getTranslatedEntity()
                                    .getId()));
    }
}

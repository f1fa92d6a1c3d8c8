/*
 * Applies batches of user edits to the translated labels of many kinds of configuration element,
 * and lists the element kinds and languages that callers can offer. updateTranslations splits a
 * batch by modification type and routes each entry, by its source type, to the one delegate
 * service that stores that kind of translation. resetTranslations removes every translation of one
 * locale, either for the chosen kinds or for all of them. Text being added or updated is first
 * cleaned with jsoup to a basic HTML safelist and checked by validateTranslation. Both write paths
 * end by invalidating the shared translations cache, once all delegate calls have returned.
 */
package com.valdador.pwfl.translation;

import com.google.common.collect.ImmutableMap;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.calendar.external.ExternalCalendarTranslation;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarService;
import com.valdador.pwfl.calendar.process.ProcessCalendarTranslation;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.calendar.resource.CalendarResourceTranslation;
import com.valdador.pwfl.calendar.resource.CalendarResourceTranslationService;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslation;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslationService;
import com.valdador.pwfl.calendar.user.UserCalendarTranslation;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.calendar.view.ViewCalendarTranslation;
import com.valdador.pwfl.calendar.view.api.ViewCalendarService;
import com.valdador.pwfl.dashboard.internal.UserDashboardTranslation;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.notification.NotificationDefService;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.report.ReportTranslationWrapper;
import com.valdador.pwfl.translation.configElements.DocumentClassIndexTranslation;
import com.valdador.pwfl.translation.configElements.DocumentClassTranslation;
import com.valdador.pwfl.translation.configElements.LinkIndexTranslation;
import com.valdador.pwfl.translation.configElements.LinkTranslation;
import com.valdador.pwfl.translation.configElements.NotificationDefTranslation;
import com.valdador.pwfl.translation.configElements.OrganizationalUnitTranslation;
import com.valdador.pwfl.translation.configElements.PositionTranslation;
import com.valdador.pwfl.translation.configElements.ScheduledTaskCategoryTranslation;
import com.valdador.pwfl.translation.configElements.UserPasswordPolicyProfileTranslation;
import com.valdador.pwfl.translation.configElements.UserSearchViewTranslation;
import com.valdador.pwfl.translation.dto.ConfigElementModifiedTranslationDto;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessDataTranslation;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ConfigElementTranslationServiceImpl implements ConfigElementTranslationService {

    /**
     * Delegate services, grouped by storage owner. documentClassService, linkService and
     * structureService each serve two element types: class and class index, link and link index,
     * position and organizational unit. Each other service serves exactly one type. The mapping
     * from TranslatedConfigElementType to service is repeated in resetTranslations and in each of
     * the three switch helpers, so a new type must be wired in all four places.
     */
    @Autowired
    private DocumentClassService documentClassService;
    @Autowired
    private ViewService viewService;
    @Autowired
    private LinkService linkService;
    @Autowired
    private StructureService structureService;
    @Autowired
    private ReportService reportService;
    @Autowired
    private PasswordPolicyService passwordPolicyService;
    @Autowired
    private NotificationDefService notificationService;
    @Autowired
    private ScheduledTaskService scheduledTaskService;
    @Autowired
    private ProcessDataService processDataService;
    @Autowired
    private DashboardService dashboardService;
    /**
     * Shared translations cache. This class never reads it; it only invalidates all of it after
     * every write batch and every reset.
     */
    @Autowired
    private ConfigElementTranslationsCache configElementTranslationsCache;
    @Autowired
    private UserCalendarService userCalendarService;
    @Autowired
    private ViewCalendarService viewCalendarService;
    @Autowired
    private CalendarResourceTranslationService calendarResourceTranslationService;
    @Autowired
    private CalendarResourceGroupTranslationService calendarResourceGroupTranslationService;
    @Autowired
    private ProcessCalendarService processCalendarService;
    @Autowired
    private ExternalCalendarService externalCalendarService;

    /**
     * Inclusive upper bound on the submitted translation length checked by validateTranslation:
     * 1024 characters pass and 1025 fail. String.length counts UTF-16 units, so a character
     * outside the Basic Multilingual Plane uses two of them.
     */
    private static final int MAX_TRANSLATION_LENGTH = 1024;

    /**
     * Returns the name of every TranslatedConfigElementType except EMAIL_SUBJECT, in declaration
     * order, as the source choices offered to callers. resetTranslations still accepts
     * EMAIL_SUBJECT by name and removes it on an empty list, and the update, delete and add
     * helpers treat it like any other type.
     */
    public List<String> getTranslationSources() {
        return Arrays.stream(TranslatedConfigElementType.values())
                .filter(type -> type != TranslatedConfigElementType.EMAIL_SUBJECT)
                .map(Enum::name)
                .collect(Collectors.toList());
    }

    /**
     * Reads the SupportedLanguages system property, splits it on semicolons and upper-cases each
     * part, so "pl;en" yields ["PL", "EN"]. Nothing is trimmed, so "pl; en" yields "PL" and " EN"
     * with the space kept. String.toUpperCase without an argument follows the JVM's default
     * locale.
     */
    public List<String> getLocales() {
        return Arrays.stream(SystemProperties.getString("SupportedLanguages").split(";"))
                .map(String::toUpperCase)
                .collect(Collectors.toList());
    }

    /**
     * Each DTO lands in at most one of the three lists, chosen by its modification type; a DTO
     * with any other type is dropped without effect. A null modification type makes the first
     * filter throw NullPointerException before anything is written, because equals is called on
     * it.
     */
    public void updateTranslations(List<ConfigElementModifiedTranslationDto> modifiedTranslations, Locale locale) {
        List<ConfigElementModifiedTranslationDto> translationsToUpdate = modifiedTranslations.stream()
                .filter(modifiedTranslationDto -> modifiedTranslationDto.getModificationType().equals(TranslationModificationType.UPDATE))
                .collect(Collectors.toList());
        List<ConfigElementModifiedTranslationDto> translationsToDelete = modifiedTranslations.stream()
                .filter(modifiedTranslationDto -> modifiedTranslationDto.getModificationType().equals(TranslationModificationType.DELETE))
                .collect(Collectors.toList());
        List<ConfigElementModifiedTranslationDto> translationsToAdd = modifiedTranslations.stream()
                .filter(modifiedTranslationDto -> modifiedTranslationDto.getModificationType().equals(TranslationModificationType.ADD))
                .collect(Collectors.toList());

        // Updates run first, then deletes, then adds, and each pass finishes all its entries
        // before the next begins. A ServiceException from validation in the update or add pass
        // stops the batch at that entry and skips the cache invalidation below. The transaction
        // then rolls back the writes already made in the batch.
        updateConfigElementTranslations(translationsToUpdate);
        deleteConfigElementTranslations(translationsToDelete);
        addConfigElementTranslations(translationsToAdd, locale);
        // Runs only after all three passes succeed, so the cache is cleared once per batch rather
        // than once per entry.
        configElementTranslationsCache.invalidateAll();
    }

    /**
     * Deletes every translation in the given locale for the named source types, or for every type
     * in the map when the list is empty. Names are upper-cased before matching the enum, so
     * ["view", "Link"] resets VIEW and LINK only.
     */
    public void resetTranslations(List<String> sources, Locale locale) {
        // The runnables only capture locale, so nothing is deleted while the map is built.
        // ImmutableMap keeps insertion order, which means a full reset deletes in the order listed
        // here. A type missing from this map would make deleteMethods.get return null, and calling
        // run on it would throw NullPointerException.
        Map<TranslatedConfigElementType, Runnable> deleteMethods = ImmutableMap.<TranslatedConfigElementType, Runnable>builder()
                .put(TranslatedConfigElementType.DOCUMENT_CLASS, () -> documentClassService.deleteDocumentClassTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.DOCUMENT_CLASS_INDEX, () -> documentClassService.deleteDocumentClassIndexTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.VIEW, () -> viewService.deleteViewTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.LINK, () -> linkService.deleteLinkTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.LINK_INDEX, () -> linkService.deleteLinkIndexTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.POSITION, () -> structureService.deletePositionTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.ORGANIZATIONAL_UNIT, () -> structureService.deleteOrganizationalUnitTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.REPORT, () -> reportService.deleteReportTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.PASSWORD_POLICY_PROFILE, () -> passwordPolicyService.deletePasswordPolicyTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.EMAIL_SUBJECT, () -> notificationService.deleteNotificationDefTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.SCHEDULED_TASK_CATEGORY, () -> scheduledTaskService.deleteScheduledTaskCategoryTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.PROCESS_ABBREVIATION, () -> processDataService.deleteProcessDataTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.USER_DASHBOARD, () -> dashboardService.deleteUserDashboardTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.USER_CALENDAR, () -> userCalendarService.deleteUserCalendarTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.VIEW_CALENDAR, () -> viewCalendarService.deleteViewCalendarTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.CALENDAR_RESOURCE, () -> calendarResourceTranslationService.deleteCalendarResourceTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.CALENDAR_RESOURCE_GROUP, () -> calendarResourceGroupTranslationService.deleteCalendarResourceGroupTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.PROCESS_CALENDAR, () -> processCalendarService.deleteProcessCalendarTranslationsForLocale(locale))
                .put(TranslatedConfigElementType.EXTERNAL_CALENDAR, () -> externalCalendarService.deleteExternalCalendarTranslationsForLocale(locale))
                .build();

        // The whole list is converted before any deletion runs, so an unknown name makes valueOf
        // throw IllegalArgumentException and the reset aborts with nothing deleted. A name given
        // twice yields two entries, and that type's delete method runs twice.
        List<TranslatedConfigElementType> configElementTypesToDelete = sources.stream()
                .map(String::toUpperCase)
                .map(TranslatedConfigElementType::valueOf)
                .collect(Collectors.toList());
        // An empty list means reset everything, not reset nothing.
        if (!configElementTypesToDelete.isEmpty()) {
            configElementTypesToDelete.forEach(type -> deleteMethods.get(type).run());
        } else {
            // Runs all nineteen entries, including EMAIL_SUBJECT, which getTranslationSources does
            // not list.
            deleteMethods.forEach((translatedConfigElementType, deleteMethod) -> deleteMethod.run());
        }
        // Reached only when every delete method has returned, so an exception from a delegate
        // leaves the cache as it was.
        configElementTranslationsCache.invalidateAll();
    }

    /**
     * Rewrites existing translation rows in place. Each entry's getId() selects the stored
     * translation, whereas the add path uses getTranslatedEntityId() to select the owning element.
     * The batch locale is not passed to the delegates here.
     */
    private void updateConfigElementTranslations(List<ConfigElementModifiedTranslationDto> translationsToUpdate) {
        translationsToUpdate.forEach(translationToUpdate -> {
            // Cleaning keeps only the tags and attributes in jsoup's basic safelist and keeps the
            // text of dropped elements, so "<b>Hi</b><div>there</div>" becomes "<b>Hi</b>there".
            // With an empty base URI, relative link targets cannot be resolved, so such href
            // attributes are removed. Turning pretty printing off stops jsoup from adding line
            // breaks and indentation to the stored text.
            String newValue = Jsoup.clean(translationToUpdate.getValue(), "", Safelist.basic(), new Document.OutputSettings().prettyPrint(false));
            // Validation runs after cleaning but reads the DTO's original value, so the blank and
            // length checks apply to the text as submitted, not to newValue. It also rejects a
            // null source, which would otherwise make the switch throw NullPointerException.
            validateTranslation(translationToUpdate);
            // The switch has no default branch, so a source type not listed here is skipped
            // without a write or an error.
            switch (translationToUpdate.getSource()) {
                case DOCUMENT_CLASS:
                    documentClassService.updateDocumentClassTranslation(translationToUpdate.getId(), newValue);
                    break;
                case DOCUMENT_CLASS_INDEX:
                    documentClassService.updateDocumentClassIndexTranslation(translationToUpdate.getId(), newValue);
                    break;
                case VIEW:
                    viewService.updateViewTranslation(translationToUpdate.getId(), newValue);
                    break;
                case LINK:
                    linkService.updateLinkTranslation(translationToUpdate.getId(), newValue);
                    break;
                case LINK_INDEX:
                    linkService.updateLinkIndexTranslation(translationToUpdate.getId(), newValue);
                    break;
                case POSITION:
                    structureService.updatePositionTranslation(translationToUpdate.getId(), newValue);
                    break;
                case ORGANIZATIONAL_UNIT:
                    structureService.updateOrganizationalUnitTranslation(translationToUpdate.getId(), newValue);
                    break;
                case REPORT:
                    reportService.updateReportTranslation(translationToUpdate.getId(), newValue);
                    break;
                case PASSWORD_POLICY_PROFILE:
                    passwordPolicyService.updatePasswordPolicyTranslation(translationToUpdate.getId(), newValue);
                    break;
                case EMAIL_SUBJECT:
                    notificationService.updateNotificationDefTranslation(translationToUpdate.getId(), newValue);
                    break;
                case SCHEDULED_TASK_CATEGORY:
                    scheduledTaskService.updateScheduledTaskCategoryTranslation(translationToUpdate.getId(), newValue);
                    break;
                case PROCESS_ABBREVIATION:
                    processDataService.updateProcessDataTranslation(translationToUpdate.getId(), newValue);
                    break;
                case USER_DASHBOARD:
                    dashboardService.updateUserDashboardTranslation(translationToUpdate.getId(), newValue);
                    break;
                case USER_CALENDAR:
                    userCalendarService.updateUserCalendarTranslation(translationToUpdate.getId(), newValue);
                    break;
                case VIEW_CALENDAR:
                    viewCalendarService.updateViewCalendarTranslation(translationToUpdate.getId(), newValue);
                    break;
                case CALENDAR_RESOURCE:
                    calendarResourceTranslationService.updateCalendarResourceTranslation(translationToUpdate.getId(), newValue);
                    break;
                case CALENDAR_RESOURCE_GROUP:
                    calendarResourceGroupTranslationService.updateCalendarResourceGroupTranslation(translationToUpdate.getId(), newValue);
                    break;
                case PROCESS_CALENDAR:
                    processCalendarService.updateProcessCalendarTranslation(translationToUpdate.getId(), newValue);
                    break;
                case EXTERNAL_CALENDAR:
                    externalCalendarService.updateExternalCalendarTranslation(translationToUpdate.getId(), newValue);
                    break;
            }
        });
    }

    /**
     * Removes single translation rows by getId(). Nothing is cleaned or validated here, unlike the
     * update and add passes, so a DTO needs only its source and id. A null source makes the switch
     * throw NullPointerException.
     */
    private void deleteConfigElementTranslations(List<ConfigElementModifiedTranslationDto> translationsToDelete) {
        translationsToDelete.forEach(translationToDelete -> {
            switch (translationToDelete.getSource()) {
                case DOCUMENT_CLASS:
                    documentClassService.deleteDocumentClassTranslation(translationToDelete.getId());
                    break;
                case DOCUMENT_CLASS_INDEX:
                    documentClassService.deleteDocumentClassIndexTranslation(translationToDelete.getId());
                    break;
                case VIEW:
                    viewService.deleteViewTranslation(translationToDelete.getId());
                    break;
                case LINK:
                    linkService.deleteLinkTranslation(translationToDelete.getId());
                    break;
                case LINK_INDEX:
                    linkService.deleteLinkIndexTranslation(translationToDelete.getId());
                    break;
                case POSITION:
                    structureService.deletePositionTranslation(translationToDelete.getId());
                    break;
                case ORGANIZATIONAL_UNIT:
                    structureService.deleteOrganizationalUnitTranslation(translationToDelete.getId());
                    break;
                case REPORT:
                    reportService.deleteReportTranslation(translationToDelete.getId());
                    break;
                case PASSWORD_POLICY_PROFILE:
                    passwordPolicyService.deletePasswordPolicyTranslation(translationToDelete.getId());
                    break;
                case EMAIL_SUBJECT:
                    notificationService.deleteNotificationDefTranslation(translationToDelete.getId());
                    break;
                case SCHEDULED_TASK_CATEGORY:
                    scheduledTaskService.deleteScheduledTaskCategoryTranslation(translationToDelete.getId());
                    break;
                case PROCESS_ABBREVIATION:
                    processDataService.deleteProcessDataTranslation(translationToDelete.getId());
                    break;
                case USER_DASHBOARD:
                    dashboardService.deleteUserDashboardTranslation(translationToDelete.getId());
                    break;
                case USER_CALENDAR:
                    userCalendarService.deleteUserCalendarTranslation(translationToDelete.getId());
                    break;
                case VIEW_CALENDAR:
                    viewCalendarService.deleteViewCalendarTranslation(translationToDelete.getId());
                    break;
                case CALENDAR_RESOURCE:
                    calendarResourceTranslationService.deleteCalendarResourceTranslation(translationToDelete.getId());
                    break;
                case CALENDAR_RESOURCE_GROUP:
                    calendarResourceGroupTranslationService.deleteCalendarResourceGroupTranslation(translationToDelete.getId());
                    break;
                case PROCESS_CALENDAR:
                    processCalendarService.deleteProcessCalendarTranslation(translationToDelete.getId());
                    break;
                case EXTERNAL_CALENDAR:
                    externalCalendarService.deleteExternalCalendarTranslation(translationToDelete.getId());
                    break;
            }
        });
    }

    /**
     * Creates new translation rows in the batch locale, stored as the BCP 47 tag from
     * toLanguageTag(), for example "pl-PL" for a Locale built from "pl" and "PL". Each case builds
     * that type's own translation object from the cleaned value and the field type. It then hands
     * the object to the owning service together with getTranslatedEntityId(), the id of the
     * element being translated.
     */
    private void addConfigElementTranslations(List<ConfigElementModifiedTranslationDto> translationsToAdd, Locale locale) {
        translationsToAdd.forEach(translationToAdd -> {
            // Uses the same cleaning and validation order as the update pass: the stored value is
            // the cleaned text, while the checks see the submitted text.
            String newValue = Jsoup.clean(translationToAdd.getValue(), "", Safelist.basic(), new Document.OutputSettings().prettyPrint(false));
            validateTranslation(translationToAdd);
            switch (translationToAdd.getSource()) {
                case DOCUMENT_CLASS:
                    // Every case below repeats this shape with its own translation class. Only the
                    // VIEW and SCHEDULED_TASK_CATEGORY calls differ in how the object reaches the
                    // service.
                    DocumentClassTranslation documentClassTranslation = DocumentClassTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    documentClassService.addDocumentClassTranslation(translationToAdd.getTranslatedEntityId(), documentClassTranslation);
                    break;
                case DOCUMENT_CLASS_INDEX:
                    DocumentClassIndexTranslation docClassIndexTranslation = DocumentClassIndexTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    documentClassService.addDocumentClassIndexTranslation(translationToAdd.getTranslatedEntityId(), docClassIndexTranslation);
                    break;
                case VIEW:
                    UserSearchViewTranslation viewTranslation = UserSearchViewTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    // The view service receives the result of UserSearchViewTranslation.to, not
                    // the built object itself.
                    viewService.addViewTranslation(translationToAdd.getTranslatedEntityId(), UserSearchViewTranslation.to(viewTranslation));
                    break;
                case LINK:
                    LinkTranslation linkTranslation = LinkTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    linkService.addLinkTranslation(translationToAdd.getTranslatedEntityId(), linkTranslation);
                    break;
                case LINK_INDEX:
                    LinkIndexTranslation linkIndexTranslation = LinkIndexTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    linkService.addLinkIndexTranslation(translationToAdd.getTranslatedEntityId(), linkIndexTranslation);
                    break;
                case POSITION:
                    PositionTranslation positionTranslation = PositionTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    structureService.addPositionTranslation(translationToAdd.getTranslatedEntityId(), positionTranslation);
                    break;
                case ORGANIZATIONAL_UNIT:
                    OrganizationalUnitTranslation organizationalUnitTranslation = OrganizationalUnitTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    structureService.addOrganizationalUnitTranslation(translationToAdd.getTranslatedEntityId(), organizationalUnitTranslation);
                    break;
                case REPORT:
                    ReportTranslationWrapper reportTranslation = ReportTranslationWrapper.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    reportService.addReportTranslation(translationToAdd.getTranslatedEntityId(), reportTranslation);
                    break;
                case PASSWORD_POLICY_PROFILE:
                    UserPasswordPolicyProfileTranslation userProfileTranslation = UserPasswordPolicyProfileTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    passwordPolicyService.addPasswordPolicyTranslation(translationToAdd.getTranslatedEntityId(), userProfileTranslation);
                    break;
                case EMAIL_SUBJECT:
                    NotificationDefTranslation notificationDefTranslation = NotificationDefTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    notificationService.addNotificationDefTranslation(translationToAdd.getTranslatedEntityId(), notificationDefTranslation);
                    break;
                case SCHEDULED_TASK_CATEGORY:
                    ScheduledTaskCategoryTranslation scheduledTaskCategoryTranslation = ScheduledTaskCategoryTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    // This delegate takes the translation first and the entity id second, the
                    // reverse of the other add methods.
                    scheduledTaskService.addScheduledTaskCategoryTranslation(scheduledTaskCategoryTranslation, translationToAdd.getTranslatedEntityId());
                    break;
                case PROCESS_ABBREVIATION:
                    ProcessDataTranslation processDataTranslation = ProcessDataTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    processDataService.addProcessDataTranslation(translationToAdd.getTranslatedEntityId(), processDataTranslation);
                    break;
                case USER_DASHBOARD:
                    UserDashboardTranslation userDashboardTranslation = UserDashboardTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    dashboardService.addUserDashboardTranslation(translationToAdd.getTranslatedEntityId(), userDashboardTranslation);
                    break;
                case USER_CALENDAR:
                    UserCalendarTranslation userCalendarTranslation = UserCalendarTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    userCalendarService.addUserCalendarTranslation(translationToAdd.getTranslatedEntityId(), userCalendarTranslation);
                    break;
                case VIEW_CALENDAR:
                    ViewCalendarTranslation viewCalendarTranslation = ViewCalendarTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    viewCalendarService.addViewCalendarTranslation(translationToAdd.getTranslatedEntityId(), viewCalendarTranslation);
                    break;
                case CALENDAR_RESOURCE:
                    CalendarResourceTranslation calendarResourceTranslation = CalendarResourceTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    calendarResourceTranslationService.addCalendarResourceTranslation(translationToAdd.getTranslatedEntityId(), calendarResourceTranslation);
                    break;
                case CALENDAR_RESOURCE_GROUP:
                    CalendarResourceGroupTranslation calendarResourceGroupTranslation = CalendarResourceGroupTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    calendarResourceGroupTranslationService.addCalendarResourceGroupTranslation(translationToAdd.getTranslatedEntityId(), calendarResourceGroupTranslation);
                    break;
                case PROCESS_CALENDAR:
                    ProcessCalendarTranslation processCalendarTranslation = ProcessCalendarTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    processCalendarService.addProcessCalendarTranslation(translationToAdd.getTranslatedEntityId(), processCalendarTranslation);
                    break;
                case EXTERNAL_CALENDAR:
                    ExternalCalendarTranslation externalCalendarTranslation = ExternalCalendarTranslation.builder()
                            .locale(locale.toLanguageTag())
                            .value(newValue)
                            .translatedFieldType(translationToAdd.getTranslatedFieldType())
                            .build();
                    externalCalendarService.addExternalCalendarTranslation(translationToAdd.getTranslatedEntityId(), externalCalendarTranslation);
                    break;
            }
        });
    }

    /**
     * Throws a ServiceException with a localized message at the first rule that fails. Missing
     * identifiers are reported before an empty value, and an empty value before an over-long one.
     * Only the update and add passes call it.
     */
    private void validateTranslation(ConfigElementModifiedTranslationDto translation) {
        // All three identifiers are required even for updates, which write by getId() rather than
        // by the entity id; getId() itself is not checked.
        if (translation.getTranslatedEntityId() == null || translation.getSource() == null || translation.getTranslatedFieldType() == null) {
            throw new ServiceException(MessageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
        // isBlank is true for null, the empty string and whitespace-only text, so "   " is
        // rejected here and a null value never reaches the length check below.
        if (StringUtils.isBlank(translation.getValue())) {
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_nie_moze_byc_puste"));
        }
        // The limit is passed as the message argument, and the length compared is that of the
        // submitted value before cleaning.
        if (translation.getValue().length() > MAX_TRANSLATION_LENGTH) {
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_musi_byc_krotsze_niz", new Object[]{MAX_TRANSLATION_LENGTH}));
        }
    }
}

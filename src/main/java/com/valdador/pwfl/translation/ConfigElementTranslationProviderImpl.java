/*
 * Builds flat lists of translation entries for many kinds of configuration element, such as
 * document classes, views, links, positions, reports, dashboards and calendars, in one shared DTO
 * shape. getDefaultTranslations walks every element of each kind and emits one entry per non-empty
 * translatable field, carrying the current text and an empty translation. getModifiedTranslations
 * instead loads the stored translations for one locale and maps each to an entry with its id,
 * value and locale. Each public method creates one list and hands it to a chain of private append
 * methods, so the call order fixes how kinds are grouped in the result. The class-level
 * @Transactional makes each public call run inside a Spring transaction.
 */
package com.valdador.pwfl.translation;

import com.talrarex.database.scheduledTasks.dao.ScheduledTaskCategoryDAO;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskService;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.calendar.external.api.ExternalCalendarService;
import com.valdador.pwfl.calendar.process.api.ProcessCalendarService;
import com.valdador.pwfl.calendar.resource.CalendarResourceService;
import com.valdador.pwfl.calendar.resource.CalendarResourceTranslationService;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupService;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslationService;
import com.valdador.pwfl.calendar.user.api.UserCalendarService;
import com.valdador.pwfl.calendar.view.api.ViewCalendarService;
import com.valdador.pwfl.notification.NotificationDefService;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.dto.ConfigElementTranslationDto;
import com.valdador.pwfl.view.ViewFetchType;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provider for configuration-scoped translations like categories, document
 * classes, views etc.
 * 
 */
@Component
@Transactional
public class ConfigElementTranslationProviderImpl implements ConfigElementTranslationProvider {

    /**
     * Injected collaborators. Most element kinds use one service both to list elements for
     * candidates and to load stored translations. Calendar resources and resource groups instead
     * use separate services for those two jobs, and scheduled task categories read their
     * candidates from a static DAO.
     */
    @Autowired
    private DocumentClassService documentClassService;
    @Autowired
    private DocumentClassIndexFinder documentClassIndexFinder;
    @Autowired
    private ViewService viewService;
    /**
     * Link service serves four methods: link candidates, link index candidates, link translations
     * and link index translations.
     */
    @Autowired
    private LinkService linkService;
    @Autowired
    private PositionFinder positionFinder;
    @Autowired
    private OrganizationalUnitFinder organizationalUnitFinder;
    @Autowired
    private ReportService reportService;
    @Autowired
    private PasswordPolicyService passwordPolicyService;
    /**
     * Notification definition service; its subjects become EMAIL_SUBJECT entries in both lists.
     */
    @Autowired
    private NotificationDefService notificationService;
    /**
     * Only used to load stored scheduled task category translations; candidates for those
     * categories come from the static ScheduledTaskCategoryDAO.getAll() call instead.
     */
    @Autowired
    private ScheduledTaskService scheduledTaskService;
    /**
     * Supplies the process data record whose id identifies a process abbreviation, and the stored
     * translations of those records.
     */
    @Autowired
    private ProcessDataService processDataService;
    /**
     * Supplies process types in both process abbreviation methods, always requested with the
     * argument false.
     */
    @Autowired
    private ProcessService processService;
    @Autowired
    private DashboardService dashboardService;
    @Autowired
    private UserCalendarService userCalendarService;
    @Autowired
    private ViewCalendarService viewCalendarService;
    /**
     * Lists calendar resources for candidates only; stored resource translations come from
     * calendarResourceTranslationService.
     */
    @Autowired
    private CalendarResourceService calendarResourceService;
    /**
     * Loads stored calendar resource translations; not used when building candidates.
     */
    @Autowired
    private CalendarResourceTranslationService calendarResourceTranslationService;
    /**
     * Lists calendar resource groups for candidates only; stored group translations come from
     * calendarResourceGroupTranslationService.
     */
    @Autowired
    private CalendarResourceGroupService calendarResourceGroupService;
    @Autowired
    private CalendarResourceGroupTranslationService calendarResourceGroupTranslationService;
    @Autowired
    private ProcessCalendarService processCalendarService;
    @Autowired
    private ExternalCalendarService externalCalendarService;

    /**
     * Each entry carries the element's current text for one field, an empty translation, the
     * element kind, the element id, a display label and the field type. Only fields with non-empty
     * text produce an entry. For example, a document class named "Invoice" with an empty
     * description yields a single NAME entry. A LinkedList accumulates results; append methods
     * only add at the end, and the list is returned as built.
     */
    @Override
    public List<ConfigElementTranslationDto> getDefaultTranslations() {
        // Gather default DTOs for all entities
        List<ConfigElementTranslationDto> configElementsTranslationCandidates = new LinkedList<>();
        // Document classes come first; moving any of these calls changes the order of groups in
        // the returned list but not its contents.
        appendDocumentClassTranslationCandidates(configElementsTranslationCandidates);
        appendDocumentClassIndexTranslationCandidates(configElementsTranslationCandidates);
        appendViewTranslationCandidates(configElementsTranslationCandidates);
        appendLinkTranslationCandidates(configElementsTranslationCandidates);
        appendLinkIndexTranslationCandidates(configElementsTranslationCandidates);
        appendPositionTranslationCandidates(configElementsTranslationCandidates);
        appendOrganizationalUnitTranslationCandidates(configElementsTranslationCandidates);
        appendReportTranslationCandidates(configElementsTranslationCandidates);
        appendPasswordPolicyProfileTranslationCandidates(configElementsTranslationCandidates);
        appendEmailSubjectTranslationCandidates(configElementsTranslationCandidates);
        appendScheduledTaskCategoryTranslationCandidates(configElementsTranslationCandidates);
        // For every process type with a non-blank abbreviation this step needs a matching process
        // data record; if none is found, Optional.get throws and the whole call fails.
        appendProcessAbbreviationTranslationCandidates(configElementsTranslationCandidates);
        appendUserDashboardTranslationCandidates(configElementsTranslationCandidates);
        appendUserCalendarTranslationCandidates(configElementsTranslationCandidates);
        appendViewCalendarTranslationCandidates(configElementsTranslationCandidates);
        appendCalendarResourceTranslationCandidates(configElementsTranslationCandidates);
        appendCalendarResourceGroupTranslationCandidates(configElementsTranslationCandidates);
        appendProcessCalendarTranslationCandidates(configElementsTranslationCandidates);
        appendExternalCalendarTranslationCandidates(configElementsTranslationCandidates);
        return configElementsTranslationCandidates;
    }

    /**
     * Unlike the default list, nothing is filtered here: every stored translation the services
     * return for the locale becomes one entry. Labels are rebuilt from the translated entity in
     * the same format the candidate methods use, so an element shows the same label in both lists.
     */
    @Override
    public List<ConfigElementTranslationDto> getModifiedTranslations(Locale locale) {
        // Same kind order as getDefaultTranslations, so groups line up between the two lists.
        List<ConfigElementTranslationDto> configElementsTranslations = new LinkedList<>();
        appendDocumentClassTranslations(configElementsTranslations, locale);
        appendDocumentClassIndexTranslations(configElementsTranslations, locale);
        appendViewTranslations(configElementsTranslations, locale);
        appendLinkTranslations(configElementsTranslations, locale);
        appendLinkIndexTranslations(configElementsTranslations, locale);
        appendPositionTranslations(configElementsTranslations, locale);
        appendOrganizationalUnitTranslations(configElementsTranslations, locale);
        appendReportTranslations(configElementsTranslations, locale);
        appendPasswordPolicyProfileTranslations(configElementsTranslations, locale);
        appendEmailSubjectTranslations(configElementsTranslations, locale);
        appendScheduledTaskCategoryTranslations(configElementsTranslations, locale);
        appendProcessAbbreviationTranslations(configElementsTranslations, locale);
        appendUserDashboardTranslations(configElementsTranslations, locale);
        appendUserCalendarTranslations(configElementsTranslations, locale);
        appendViewCalendarTranslations(configElementsTranslations, locale);
        appendCalendarResourceTranslations(configElementsTranslations, locale);
        appendCalendarResourceGroupTranslations(configElementsTranslations, locale);
        appendProcessCalendarTranslations(configElementsTranslations, locale);
        appendExternalCalendarTranslations(configElementsTranslations, locale);
        return configElementsTranslations;
    }

    /**
     * StringUtils.isNotEmpty skips null and "" but keeps whitespace-only text. The label is the
     * class name for both entries, so a description entry of a class with an empty name gets that
     * empty name as its label.
     */
    private void appendDocumentClassTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        documentClassService.getAll().forEach(documentClass -> {
            // Add DTOs for default values
            if (StringUtils.isNotEmpty(documentClass.getName())) {
                // First argument is the current name and the second is StringUtils.EMPTY, so the
                // candidate starts with no translation.
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(documentClass.getName(), StringUtils.EMPTY,
                        TranslatedConfigElementType.DOCUMENT_CLASS, documentClass.getId(), documentClass.getName(), TranslatedFieldType.NAME));
            }
            if (StringUtils.isNotEmpty(documentClass.getDescription())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(documentClass.getDescription(), StringUtils.EMPTY,
                        TranslatedConfigElementType.DOCUMENT_CLASS, documentClass.getId(), documentClass.getName(), TranslatedFieldType.DESCRIPTION));
            }
        });
    }

    /**
     * Label joins the owning document class name and the index name, for example "Contracts" and
     * "Amount" give "Contracts - Amount". Building it calls getDocumentClass() on every index with
     * a non-empty name or description.
     */
    private void appendDocumentClassIndexTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        documentClassIndexFinder.getAll().forEach(index -> {
            // Add DTOs for default values
            if (StringUtils.isNotEmpty(index.getName())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(index.getName(), StringUtils.EMPTY,
                        TranslatedConfigElementType.DOCUMENT_CLASS_INDEX, index.getId(), index.getDocumentClass().getName() + " - " + index.getName(), TranslatedFieldType.NAME));
            }
            if (StringUtils.isNotEmpty(index.getDescription())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(index.getDescription(), StringUtils.EMPTY,
                        TranslatedConfigElementType.DOCUMENT_CLASS_INDEX, index.getId(), index.getDocumentClass().getName() + " - " + index.getName(), TranslatedFieldType.DESCRIPTION));
            }
        });
    }

    /**
     * ViewFetchType.ALL is passed so the view service is asked for views of every fetch type, not
     * a subset.
     */
    private void appendViewTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        viewService.getViews(ViewFetchType.ALL).forEach(view -> {
            // Add DTOs for default values
            if (StringUtils.isNotEmpty(view.getName())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(view.getName(), StringUtils.EMPTY,
                        TranslatedConfigElementType.VIEW, view.getId(), view.getName(), TranslatedFieldType.NAME));
            }
            if (StringUtils.isNotEmpty(view.getDescription())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(view.getDescription(), StringUtils.EMPTY,
                        TranslatedConfigElementType.VIEW, view.getId(), view.getName(), TranslatedFieldType.DESCRIPTION));
            }
        });
    }

    /**
     * Links yield up to two entries each, NAME and DESCRIPTION, both labelled with the link name.
     */
    private void appendLinkTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        linkService.getAll().forEach(link -> {
            // Add DTOs for default values
            if (StringUtils.isNotEmpty(link.getName())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(link.getName(), StringUtils.EMPTY,
                        TranslatedConfigElementType.LINK, link.getId(), link.getName(), TranslatedFieldType.NAME));
            }
            if (StringUtils.isNotEmpty(link.getDescription())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(link.getDescription(), StringUtils.EMPTY,
                        TranslatedConfigElementType.LINK, link.getId(), link.getName(), TranslatedFieldType.DESCRIPTION));
            }
        });
    }

    /**
     * Link index labels follow the document class index pattern: owning link name, " - ", index
     * name.
     */
    private void appendLinkIndexTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        linkService.getAllLinkIndices().forEach(linkIndex -> {
            // Add DTOs for default values
            if (StringUtils.isNotEmpty(linkIndex.getName())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(linkIndex.getName(), StringUtils.EMPTY,
                        TranslatedConfigElementType.LINK_INDEX, linkIndex.getId(), linkIndex.getLink().getName() + " - " + linkIndex.getName(), TranslatedFieldType.NAME));
            }
            if (StringUtils.isNotEmpty(linkIndex.getDescription())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(linkIndex.getDescription(), StringUtils.EMPTY,
                        TranslatedConfigElementType.LINK_INDEX, linkIndex.getId(), linkIndex.getLink().getName() + " - " + linkIndex.getName(), TranslatedFieldType.DESCRIPTION));
            }
        });
    }

    /**
     * Positions only offer a NAME entry. The label is "name (symbol)", for example "Manager
     * (MGR)"; String.format prints a null symbol as the text "null".
     */
    private void appendPositionTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        positionFinder.getAll().forEach(position -> {
            if (StringUtils.isNotEmpty(position.getName())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(position.getName(), StringUtils.EMPTY,
                        TranslatedConfigElementType.POSITION, position.getId(), String.format("%s (%s)", position.getName(), position.getSymbol()), TranslatedFieldType.NAME));
            }
        });
    }

    /**
     * Same "name (symbol)" label and NAME-only rule as positions, applied to organizational units.
     */
    private void appendOrganizationalUnitTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        organizationalUnitFinder.getAll().forEach(organizationalUnit -> {
            if (StringUtils.isNotEmpty(organizationalUnit.getName())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(organizationalUnit.getName(), StringUtils.EMPTY,
                        TranslatedConfigElementType.ORGANIZATIONAL_UNIT, organizationalUnit.getId(), String.format("%s (%s)", organizationalUnit.getName(), organizationalUnit.getSymbol()), TranslatedFieldType.NAME));
            }
        });
    }

    /**
     * Reports yield up to two entries each, labelled with the report name.
     */
    private void appendReportTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        reportService.getAll().forEach(report -> {
            // Add DTOs for default values
            if (StringUtils.isNotEmpty(report.getName())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(report.getName(), StringUtils.EMPTY,
                        TranslatedConfigElementType.REPORT, report.getId(), report.getName(), TranslatedFieldType.NAME));
            }
            if (StringUtils.isNotEmpty(report.getDescription())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(report.getDescription(), StringUtils.EMPTY,
                        TranslatedConfigElementType.REPORT, report.getId(), report.getName(), TranslatedFieldType.DESCRIPTION));
            }
        });
    }

    /**
     * The profile key serves as both the text to translate and the label, and is stored under
     * field type NAME.
     */
    private void appendPasswordPolicyProfileTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        passwordPolicyService.findAllUserProfiles().forEach(passwordPolicyProfile -> {
            // Name
            if (StringUtils.isNotEmpty(passwordPolicyProfile.getProfileKey())) {
                // Add DTO for default value
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(
                        passwordPolicyProfile.getProfileKey(),
                        StringUtils.EMPTY,
                        TranslatedConfigElementType.PASSWORD_POLICY_PROFILE,
                        passwordPolicyProfile.getId(),
                        passwordPolicyProfile.getProfileKey(),
                        TranslatedFieldType.NAME
                ));
            }
        });
    }

    /**
     * The subject is the translatable text while the notification name is only the label; a
     * notification with an empty subject yields no entry even if it has a name.
     */
    private void appendEmailSubjectTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        notificationService.getAllNotificationDefs().forEach(notification -> {
            // Subject
            if (StringUtils.isNotEmpty(notification.getSubject())) {
                // Add DTO for default value
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(
                        notification.getSubject(),
                        StringUtils.EMPTY,
                        TranslatedConfigElementType.EMAIL_SUBJECT,
                        notification.getId(),
                        notification.getName(),
                        TranslatedFieldType.SUBJECT
                ));
            }
        });
    }

    /**
     * Categories come from a static DAO method rather than an injected service, so this step does
     * not go through scheduledTaskService.
     */
    private void appendScheduledTaskCategoryTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        ScheduledTaskCategoryDAO.getAll().forEach(scheduledTaskCategory -> {
            // Name
            if (StringUtils.isNotEmpty(scheduledTaskCategory.getName())) {
                // Add DTO for default value
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(
                        scheduledTaskCategory.getName(),
                        StringUtils.EMPTY,
                        TranslatedConfigElementType.SCHEDULED_TASK_CATEGORY,
                        scheduledTaskCategory.getId(),
                        scheduledTaskCategory.getName(),
                        TranslatedFieldType.NAME
                ));
            }
        });
    }

    /**
     * Filters with isNotBlank, which is stricter than the isNotEmpty checks elsewhere: an
     * abbreviation of only spaces is skipped here.
     */
    private void appendProcessAbbreviationTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        processService.getAllProcessTypes(false).stream()
                .filter(processType -> StringUtils.isNotBlank(processType.getAbbreviation()))
                .forEach((processType) -> {
                    // The entry id is the id of the process data record found for this process
                    // definition under the key "processAbbreviation", not an id of the process
                    // type. appendProcessAbbreviationTranslations reads the same record's id
                    // through getTranslatedEntity().getId(), so both lists point at the same
                    // record.
                    final Long abbreviationEntityId = processDataService
                            .findProcessData(processType.getProcessDefId(), null, "processAbbreviation")
                            .get()
                            .getId();
                    // Label is the process type's display name, while the text to translate is its
                    // abbreviation.
                    configElementsTranslationCandidates.add(new ConfigElementTranslationDto(
                            processType.getAbbreviation(),
                            StringUtils.EMPTY,
                            TranslatedConfigElementType.PROCESS_ABBREVIATION,
                            abbreviationEntityId,
                            processType.getName(),
                            TranslatedFieldType.ABBREVIATION
                    ));
                });
    }

    /**
     * A dashboard can yield up to three entries, NAME, DESCRIPTION and ABBREVIATION, each checked
     * on its own and all labelled with the dashboard name.
     */
    private void appendUserDashboardTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        dashboardService.getAll().forEach(userDashboard -> {
            // Name
            if (StringUtils.isNotEmpty(userDashboard.getName())) {
                // Add DTO for default value
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(
                        userDashboard.getName(),
                        StringUtils.EMPTY,
                        TranslatedConfigElementType.USER_DASHBOARD,
                        userDashboard.getId(),
                        userDashboard.getName(),
                        TranslatedFieldType.NAME
                ));
            }
            // Description
            if (StringUtils.isNotEmpty(userDashboard.getDescription())) {
                // Add DTO for default value
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(
                        userDashboard.getDescription(),
                        StringUtils.EMPTY,
                        TranslatedConfigElementType.USER_DASHBOARD,
                        userDashboard.getId(),
                        userDashboard.getName(),
                        TranslatedFieldType.DESCRIPTION
                ));
            }
            // Abbreviation
            if (StringUtils.isNotEmpty(userDashboard.getAbbreviation())) {
                // Add DTO for default value
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(
                        userDashboard.getAbbreviation(),
                        StringUtils.EMPTY,
                        TranslatedConfigElementType.USER_DASHBOARD,
                        userDashboard.getId(),
                        userDashboard.getName(),
                        TranslatedFieldType.ABBREVIATION
                ));
            }
        });
    }

    /**
     * User calendars only offer a NAME entry, labelled with the same name.
     */
    private void appendUserCalendarTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        userCalendarService.getAll().forEach(userCalendar -> {
            if (StringUtils.isNotEmpty(userCalendar.getName())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(
                        userCalendar.getName(),
                        StringUtils.EMPTY,
                        TranslatedConfigElementType.USER_CALENDAR,
                        userCalendar.getId(),
                        userCalendar.getName(),
                        TranslatedFieldType.NAME
                ));
            }
        });
    }

    /**
     * View calendars only offer a NAME entry.
     */
    private void appendViewCalendarTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        viewCalendarService.getAll().forEach(viewCalendar -> {
            if (StringUtils.isNotEmpty(viewCalendar.getName())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(
                        viewCalendar.getName(),
                        StringUtils.EMPTY,
                        TranslatedConfigElementType.VIEW_CALENDAR,
                        viewCalendar.getId(),
                        viewCalendar.getName(),
                        TranslatedFieldType.NAME
                ));
            }
        });
    }

    /**
     * Calendar resources yield up to two entries, name and description, both labelled with the
     * resource name.
     */
    private void appendCalendarResourceTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        calendarResourceService.getAll().forEach(calendarResource -> {
            if (StringUtils.isNotEmpty(calendarResource.getName())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(
                        calendarResource.getName(),
                        StringUtils.EMPTY,
                        TranslatedConfigElementType.CALENDAR_RESOURCE,
                        calendarResource.getId(),
                        calendarResource.getName(),
                        TranslatedFieldType.NAME
                ));
            }
            if (StringUtils.isNotEmpty(calendarResource.getDescription())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(
                        calendarResource.getDescription(),
                        StringUtils.EMPTY,
                        TranslatedConfigElementType.CALENDAR_RESOURCE,
                        calendarResource.getId(),
                        calendarResource.getName(),
                        TranslatedFieldType.DESCRIPTION
                ));
            }

        });
    }

    /**
     * Resource groups follow the same two-field pattern as calendar resources.
     */
    private void appendCalendarResourceGroupTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        calendarResourceGroupService.getAll().forEach(calendarResourceGroup -> {
            if (StringUtils.isNotEmpty(calendarResourceGroup.getName())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(
                        calendarResourceGroup.getName(),
                        StringUtils.EMPTY,
                        TranslatedConfigElementType.CALENDAR_RESOURCE_GROUP,
                        calendarResourceGroup.getId(),
                        calendarResourceGroup.getName(),
                        TranslatedFieldType.NAME
                ));
            }
            if (StringUtils.isNotEmpty(calendarResourceGroup.getDescription())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(
                        calendarResourceGroup.getDescription(),
                        StringUtils.EMPTY,
                        TranslatedConfigElementType.CALENDAR_RESOURCE_GROUP,
                        calendarResourceGroup.getId(),
                        calendarResourceGroup.getName(),
                        TranslatedFieldType.DESCRIPTION
                ));
            }
        });
    }

    /**
     * Process calendars only offer a NAME entry.
     */
    private void appendProcessCalendarTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        processCalendarService.getAll().forEach(processCalendar -> {
            if (StringUtils.isNotEmpty(processCalendar.getName())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(
                        processCalendar.getName(),
                        StringUtils.EMPTY,
                        TranslatedConfigElementType.PROCESS_CALENDAR,
                        processCalendar.getId(),
                        processCalendar.getName(),
                        TranslatedFieldType.NAME
                ));
            }
        });
    }

    /**
     * External calendars only offer a NAME entry; this is the last group in the candidate list.
     */
    private void appendExternalCalendarTranslationCandidates(List<ConfigElementTranslationDto> configElementsTranslationCandidates) {
        externalCalendarService.getAll().forEach(externalCalendar -> {
            if (StringUtils.isNotEmpty(externalCalendar.getName())) {
                configElementsTranslationCandidates.add(new ConfigElementTranslationDto(
                        externalCalendar.getName(),
                        StringUtils.EMPTY,
                        TranslatedConfigElementType.EXTERNAL_CALENDAR,
                        externalCalendar.getId(),
                        externalCalendar.getName(),
                        TranslatedFieldType.NAME
                ));
            }

        });
    }

    /**
     * Uses the seven-argument constructor: the stored translation's own id, its value and its
     * locale come first, followed by kind, translated entity id, label and field type. The field
     * type comes from the stored record rather than being fixed, so one document class can
     * contribute both NAME and DESCRIPTION translations.
     */
    private void appendDocumentClassTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        documentClassService.getDocumentClassTranslationsForLocale(locale, "translatedEntity").forEach(docClassTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    docClassTranslation.getId(),
                    docClassTranslation.getValue(),
                    docClassTranslation.getLocale(),
                    TranslatedConfigElementType.DOCUMENT_CLASS,
                    docClassTranslation.getTranslatedEntity().getId(),
                    docClassTranslation.getTranslatedEntity().getName(),
                    docClassTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * Label is rebuilt as "class - index" from the translated entity, matching the candidate label
     * so both lists show the same text for one index.
     */
    private void appendDocumentClassIndexTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        documentClassIndexFinder.findDocumentClassIndexTranslationsForLocale(locale, "translatedEntity").forEach(indexTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    indexTranslation.getId(),
                    indexTranslation.getValue(),
                    indexTranslation.getLocale(),
                    TranslatedConfigElementType.DOCUMENT_CLASS_INDEX,
                    indexTranslation.getTranslatedEntity().getId(),
                    indexTranslation.getTranslatedEntity().getDocumentClass().getName() + " - " + indexTranslation.getTranslatedEntity().getName(),
                    indexTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * View translations expose the view id and name directly, so no entity navigation is needed
     * and, unlike most finder calls here, no "translatedEntity" literal is passed.
     */
    private void appendViewTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        viewService.getViewTranslationsForLocale(locale).forEach(viewTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    viewTranslation.getId(),
                    viewTranslation.getValue(),
                    viewTranslation.getLocale(),
                    TranslatedConfigElementType.VIEW,
                    viewTranslation.getTranslatedViewId(),
                    viewTranslation.getTranslatedViewName(),
                    viewTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * Link translations are labelled with the link name, as link candidates are.
     */
    private void appendLinkTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        linkService.getTranslationsForLocale(locale, "translatedEntity").forEach(linkTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    linkTranslation.getId(),
                    linkTranslation.getValue(),
                    linkTranslation.getLocale(),
                    TranslatedConfigElementType.LINK,
                    linkTranslation.getTranslatedEntity().getId(),
                    linkTranslation.getTranslatedEntity().getName(),
                    linkTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * Label rebuilt as "link - index" to match appendLinkIndexTranslationCandidates.
     */
    private void appendLinkIndexTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        linkService.getLinkIndexTranslationsForLocale(locale, "translatedEntity").forEach(linkIndexTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    linkIndexTranslation.getId(),
                    linkIndexTranslation.getValue(),
                    linkIndexTranslation.getLocale(),
                    TranslatedConfigElementType.LINK_INDEX,
                    linkIndexTranslation.getTranslatedEntity().getId(),
                    linkIndexTranslation.getTranslatedEntity().getLink().getName() + " - " + linkIndexTranslation.getTranslatedEntity().getName(),
                    linkIndexTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * Label rebuilt as "name (symbol)" from the translated position, matching its candidate label.
     */
    private void appendPositionTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        positionFinder.findTranslationsForLocale(locale, "translatedEntity").forEach(positionTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    positionTranslation.getId(),
                    positionTranslation.getValue(),
                    positionTranslation.getLocale(),
                    TranslatedConfigElementType.POSITION,
                    positionTranslation.getTranslatedEntity().getId(),
                    String.format("%s (%s)", positionTranslation.getTranslatedEntity().getName(), positionTranslation.getTranslatedEntity().getSymbol()),
                    positionTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * Same "name (symbol)" label as the organizational unit candidates.
     */
    private void appendOrganizationalUnitTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        organizationalUnitFinder.findTranslationsForLocale(locale, "translatedEntity").forEach(orgUnitTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    orgUnitTranslation.getId(),
                    orgUnitTranslation.getValue(),
                    orgUnitTranslation.getLocale(),
                    TranslatedConfigElementType.ORGANIZATIONAL_UNIT,
                    orgUnitTranslation.getTranslatedEntity().getId(),
                    String.format("%s (%s)", orgUnitTranslation.getTranslatedEntity().getName(), orgUnitTranslation.getTranslatedEntity().getSymbol()),
                    orgUnitTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * Like views, report translations supply the report id and name through flat getters.
     */
    private void appendReportTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        reportService.getReportTranslationsForLocale(locale).forEach(reportTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    reportTranslation.getId(),
                    reportTranslation.getValue(),
                    reportTranslation.getLocale(),
                    TranslatedConfigElementType.REPORT,
                    reportTranslation.getTranslatedReportId(),
                    reportTranslation.getTranslatedReportName(),
                    reportTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * Label is the profile key, as in the candidate method, so stored translations and candidates
     * for one profile carry the same label.
     */
    private void appendPasswordPolicyProfileTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        passwordPolicyService.getPasswordPolicyTranslationsForLocale(locale, "translatedEntity").forEach(passwordPolicyProfileTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    passwordPolicyProfileTranslation.getId(),
                    passwordPolicyProfileTranslation.getValue(),
                    passwordPolicyProfileTranslation.getLocale(),
                    TranslatedConfigElementType.PASSWORD_POLICY_PROFILE,
                    passwordPolicyProfileTranslation.getTranslatedEntity().getId(),
                    // Assume there is only a Name to translate
                    passwordPolicyProfileTranslation.getTranslatedEntity().getProfileKey(),
                    passwordPolicyProfileTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * Label is the notification name, matching the EMAIL_SUBJECT candidate label, while the value
     * is the translated subject.
     */
    private void appendEmailSubjectTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        notificationService.getNotificationDefTranslationsForLocale(locale, "translatedEntity").forEach(notificationTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    notificationTranslation.getId(),
                    notificationTranslation.getValue(),
                    notificationTranslation.getLocale(),
                    TranslatedConfigElementType.EMAIL_SUBJECT,
                    notificationTranslation.getTranslatedEntity().getId(),
                    // Assume there is only a Subject to translate
                    notificationTranslation.getTranslatedEntity().getName(),
                    notificationTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * Translations are loaded through scheduledTaskService even though the candidates came from
     * ScheduledTaskCategoryDAO; labels still use the category name on both sides.
     */
    private void appendScheduledTaskCategoryTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        scheduledTaskService.getScheduledTaskCategoryTranslationsForLocale(locale, "translatedEntity").forEach(scheduledTaskCategoryTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    scheduledTaskCategoryTranslation.getId(),
                    scheduledTaskCategoryTranslation.getValue(),
                    scheduledTaskCategoryTranslation.getLocale(),
                    TranslatedConfigElementType.SCHEDULED_TASK_CATEGORY,
                    scheduledTaskCategoryTranslation.getTranslatedEntity().getId(),
                    // Assume there is only a Name to translate
                    scheduledTaskCategoryTranslation.getTranslatedEntity().getName(),
                    scheduledTaskCategoryTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * Process abbreviation labels need the process type's display name, which process data does
     * not hold, so each translation is matched back to a process type.
     */
    private void appendProcessAbbreviationTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        // Loaded once before the loop so that the per-translation lookup scans an in-memory list
        // instead of querying again; the lookup is linear, so cost grows with types times
        // translations.
        final List<ProcessType> processTypes = processService.getAllProcessTypes(false);
        processDataService.getProcessDataTranslationsForLocale(locale, "translatedEntity").forEach(processDataTranslation -> {
            // Matches a process type whose process definition id equals the translated record's
            // getProcessTypeName() value; findFirst takes the first match if several share that
            // id. getProcessDefId() is dereferenced for every type, so a type with a null
            // definition id would throw here.
            final Optional<ProcessType> processTypeOpt = processTypes.stream()
                    .filter(processType -> processType.getProcessDefId().equals(processDataTranslation.getTranslatedEntity().getProcessTypeName()))
                    .findFirst();
            // Falls back to the raw value from the process data record when no type matches. For
            // example, if the record names "P1" and a type with definition id "P1" is called
            // "Purchase", the label is "Purchase"; if no type has "P1", the label is "P1" and
            // differs from any candidate label.
            final String processTypeName = processTypeOpt.isPresent() ? processTypeOpt.get().getName() : processDataTranslation.getTranslatedEntity().getProcessTypeName();
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    processDataTranslation.getId(),
                    processDataTranslation.getValue(),
                    processDataTranslation.getLocale(),
                    TranslatedConfigElementType.PROCESS_ABBREVIATION,
                    processDataTranslation.getTranslatedEntity().getId(),
                    // Assume there is only an Abbreviation to translate
                    processTypeName,
                    processDataTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * Dashboard translations are labelled with the dashboard name whatever their field type, so
     * NAME, DESCRIPTION and ABBREVIATION translations of one dashboard share a label.
     */
    private void appendUserDashboardTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        dashboardService.getUserDashboardTranslationsForLocale(locale, "translatedEntity").forEach(userDashboardTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    userDashboardTranslation.getId(),
                    userDashboardTranslation.getValue(),
                    userDashboardTranslation.getLocale(),
                    TranslatedConfigElementType.USER_DASHBOARD,
                    userDashboardTranslation.getTranslatedEntity().getId(),
                    userDashboardTranslation.getTranslatedEntity().getName(),
                    userDashboardTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * User calendar translations are labelled with the calendar name.
     */
    private void appendUserCalendarTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        userCalendarService.getUserCalendarTranslationsForLocale(locale, "translatedEntity").forEach(userCalendarTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    userCalendarTranslation.getId(),
                    userCalendarTranslation.getValue(),
                    userCalendarTranslation.getLocale(),
                    TranslatedConfigElementType.USER_CALENDAR,
                    userCalendarTranslation.getTranslatedEntity().getId(),
                    userCalendarTranslation.getTranslatedEntity().getName(),
                    userCalendarTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * View calendar translations are labelled with the calendar name.
     */
    private void appendViewCalendarTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        viewCalendarService.getViewCalendarTranslationsForLocale(locale, "translatedEntity").forEach(viewCalendarTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    viewCalendarTranslation.getId(),
                    viewCalendarTranslation.getValue(),
                    viewCalendarTranslation.getLocale(),
                    TranslatedConfigElementType.VIEW_CALENDAR,
                    viewCalendarTranslation.getTranslatedEntity().getId(),
                    viewCalendarTranslation.getTranslatedEntity().getName(),
                    viewCalendarTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * Calendar resource translations come from the dedicated translation service, not
     * calendarResourceService.
     */
    private void appendCalendarResourceTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        calendarResourceTranslationService.getCalendarResourceTranslationsForLocale(locale, "translatedEntity").forEach(calendarResourceTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    calendarResourceTranslation.getId(),
                    calendarResourceTranslation.getValue(),
                    calendarResourceTranslation.getLocale(),
                    TranslatedConfigElementType.CALENDAR_RESOURCE,
                    calendarResourceTranslation.getTranslatedEntity().getId(),
                    calendarResourceTranslation.getTranslatedEntity().getName(),
                    calendarResourceTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * Resource group translations likewise come from their dedicated translation service.
     */
    private void appendCalendarResourceGroupTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        calendarResourceGroupTranslationService.getCalendarResourceGroupTranslationsForLocale(locale, "translatedEntity").forEach(calendarResourceGroupTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    calendarResourceGroupTranslation.getId(),
                    calendarResourceGroupTranslation.getValue(),
                    calendarResourceGroupTranslation.getLocale(),
                    TranslatedConfigElementType.CALENDAR_RESOURCE_GROUP,
                    calendarResourceGroupTranslation.getTranslatedEntity().getId(),
                    calendarResourceGroupTranslation.getTranslatedEntity().getName(),
                    calendarResourceGroupTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * Process calendar translations are labelled with the calendar name.
     */
    private void appendProcessCalendarTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        processCalendarService.getProcessCalendarTranslationsForLocale(locale, "translatedEntity").forEach(processCalendarTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    processCalendarTranslation.getId(),
                    processCalendarTranslation.getValue(),
                    processCalendarTranslation.getLocale(),
                    TranslatedConfigElementType.PROCESS_CALENDAR,
                    processCalendarTranslation.getTranslatedEntity().getId(),
                    processCalendarTranslation.getTranslatedEntity().getName(),
                    processCalendarTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

    /**
     * External calendar translations close the list, matching their last place among the
     * candidates.
     */
    private void appendExternalCalendarTranslations(List<ConfigElementTranslationDto> configElementsTranslations, Locale locale) {
        externalCalendarService.getExternalCalendarTranslationsForLocale(locale, "translatedEntity").forEach(externalCalendarTranslation -> {
            final ConfigElementTranslationDto dto = new ConfigElementTranslationDto(
                    externalCalendarTranslation.getId(),
                    externalCalendarTranslation.getValue(),
                    externalCalendarTranslation.getLocale(),
                    TranslatedConfigElementType.EXTERNAL_CALENDAR,
                    externalCalendarTranslation.getTranslatedEntity().getId(),
                    externalCalendarTranslation.getTranslatedEntity().getName(),
                    externalCalendarTranslation.getTranslatedFieldType()
            );
            configElementsTranslations.add(dto);
        });
    }

}

/*
 * Prunes a configuration tree before transfer so that it no longer refers to users, groups,
 * positions, document classes, processes, calendars or password profiles that are missing from
 * that same tree. removeUnnecessaryElements is the single public entry point. It runs the cleaners
 * for users, archive, workflow, calendars, password policy assignments and scheduled tasks in
 * turn, and each one mutates the passed ConfigurationDtoRoot in place. Most cleaners collect the
 * names behind their removals into sets, held in CleanRightsResult, CalendarCleanResult or local
 * HashSets, and addWarning turns each non-empty set into one localized warning line. Every removal
 * is also logged at trace level; calendars and calendar sets whose owner or member calendar is
 * missing stay in the tree but are marked not selected.
 */
package com.valdador.pwfl.configuration;

import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.calendar.CalendarType;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassConditionProtection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassProtection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendar;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarShare;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.calendar.calendarSet.ConfigurationDtoCalendarSet;
import com.valdador.pwfl.configuration.dto.calendar.calendarSet.ConfigurationDtoCalendarSetCalendar;
import com.valdador.pwfl.configuration.dto.calendar.externalcalendar.ConfigurationDtoExternalCalendar;
import com.valdador.pwfl.configuration.dto.calendar.processcalendar.ConfigurationDtoProcessCalendar;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResource;
import com.valdador.pwfl.configuration.dto.calendar.resources.ConfigurationDtoCalendarResourceGroup;
import com.valdador.pwfl.configuration.dto.calendar.usercalendar.ConfigurationDtoUserCalendar;
import com.valdador.pwfl.configuration.dto.calendar.viewcalendar.ConfigurationDtoViewCalendar;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTask;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskUserNotification;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoPasswordPolicyAssignment;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotification;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipient;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitution;
import com.valdador.pwfl.configuration.plugins.PluginConfigurationService;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.ArrayStack;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public abstract class ConfigurationTransferServiceBase {

    /**
     * Protected, so subclasses reach the same injected plugin configuration service.
     */
    @Autowired
    protected PluginConfigurationService pluginConfigurationService;
    /**
     * Resolves the message keys that addWarning turns into warning text.
     */
    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Runs each cleaner on the same config in a fixed order and concatenates their warnings in
     * that order. No cleaner removes users, groups, document classes, processes or calendars
     * themselves, only entries that refer to them, so the lookups each step relies on see the same
     * lists whatever ran before; the order only decides the order of the returned lines. The
     * result is never null and is empty when nothing reportable was removed. Removals made by
     * cleanUsers and by notification recipient cleaning are logged but produce no warning.
     */
    public List<String> removeUnnecessaryElements(ConfigurationDtoRoot config) {
        List<String> warnings = new ArrayList<>();
        warnings.addAll(cleanUsers(config));
        warnings.addAll(cleanArchive(config));
        warnings.addAll(cleanWorkflow(config));
        warnings.addAll(cleanCalendars(config));
        warnings.addAll(cleanPasswordPoliciesAssignments(config));
        warnings.addAll(cleanScheduledTasks(config));
        return warnings;
    }

    /**
     * Cleans the shares of every calendar kind, then the owners of user, view, process and
     * external calendars, then the owner and member calendars of calendar sets, all recording into
     * one CalendarCleanResult. Warnings are emitted in the fixed addWarning order below, not in
     * the order the removals happened.
     */
    private List<String> cleanCalendars(ConfigurationDtoRoot config) {
        List<String> warnings = new ArrayList<>();
        CalendarCleanResult cleanResult = new CalendarCleanResult();

        ConfigurationDtoCalendarsContainer calendars = config.getCalendars();

        // Without a calendar section there is nothing to clean, and every null sub-container below
        // is likewise skipped.
        if (calendars == null) {
            return warnings;
        }

        // CalendarResourceGroups
        if (calendars.getCalendarResourceGroups() != null) {
            // Resource groups and resources have no CalendarType, so null is passed;
            // cleanCalendarShares puts the type into its log text only for the CALENDAR kind.
            for (ConfigurationDtoCalendarResourceGroup calendarResourceGroup : calendars.getCalendarResourceGroups().getList()) {
                cleanCalendarShares(
                        calendarResourceGroup.getShares() != null ? calendarResourceGroup.getShares().getList() : null,
                        CalendarElementType.CALENDAR_RESOURCE_GROUP,
                        calendarResourceGroup.getName(),
                        null,
                        config,
                        cleanResult);
            }
        }
        // CalendarResources
        if (calendars.getCalendarResources() != null) {
            for (ConfigurationDtoCalendarResource calendarResource : calendars.getCalendarResources().getList()) {
                cleanCalendarShares(
                        calendarResource.getShares() != null ? calendarResource.getShares().getList() : null,
                        CalendarElementType.CALENDAR_RESOURCE,
                        calendarResource.getName(),
                        null,
                        config,
                        cleanResult);
            }
        }
        // UserCalendars
        if (calendars.getUserCalendars() != null) {
            // For the four calendar kinds, the CalendarType sets the log text of share removals
            // and, in cleanCalendarOwner, picks which owner set records the missing user.
            for (ConfigurationDtoUserCalendar userCalendar : calendars.getUserCalendars().getList()) {
                cleanCalendarShares(
                        userCalendar.getShares() != null ? userCalendar.getShares().getList() : null,
                        CalendarElementType.CALENDAR,
                        userCalendar.getName(),
                        CalendarType.USER,
                        config,
                        cleanResult);
                // Runs after share cleaning, so a calendar with a missing owner still has its
                // shares pruned; the owner check itself only deselects the calendar.
                cleanCalendarOwner(userCalendar, CalendarType.USER, config, cleanResult);
            }
        }

        // ViewCalendars
        if (calendars.getViewCalendars() != null) {
            for (ConfigurationDtoViewCalendar viewCalendar : calendars.getViewCalendars().getList()) {
                cleanCalendarShares(
                        viewCalendar.getShares() != null ? viewCalendar.getShares().getList() : null,
                        CalendarElementType.CALENDAR,
                        viewCalendar.getName(),
                        CalendarType.VIEW,
                        config,
                        cleanResult);
                cleanCalendarOwner(viewCalendar, CalendarType.VIEW, config, cleanResult);
            }
        }
        // ProcessCalendars
        if (calendars.getProcessCalendars() != null) {
            for (ConfigurationDtoProcessCalendar processCalendar : calendars.getProcessCalendars().getList()) {
                cleanCalendarShares(
                        processCalendar.getShares() != null ? processCalendar.getShares().getList() : null,
                        CalendarElementType.CALENDAR,
                        processCalendar.getName(),
                        CalendarType.PROCESS,
                        config,
                        cleanResult);
                cleanCalendarOwner(processCalendar, CalendarType.PROCESS, config, cleanResult);
            }
        }
        // ExternalCalendars
        if (calendars.getExternalCalendars() != null) {
            for (ConfigurationDtoExternalCalendar externalCalendar : calendars.getExternalCalendars().getList()) {
                cleanCalendarShares(
                        externalCalendar.getShares() != null ? externalCalendar.getShares().getList() : null,
                        CalendarElementType.CALENDAR,
                        externalCalendar.getName(),
                        CalendarType.EXTERNAL,
                        config,
                        cleanResult);
                cleanCalendarOwner(externalCalendar, CalendarType.EXTERNAL, config, cleanResult);
            }
        }
        // CalendarSets
        if (calendars.getCalendarSets() != null) {
            // A calendar set goes through all three checks. The owner check and the member check
            // can each deselect it, and both record their names even when the set has already been
            // deselected.
            for (ConfigurationDtoCalendarSet calendarSet : calendars.getCalendarSets().getList()) {
                cleanCalendarShares(
                        calendarSet.getShares() != null ? calendarSet.getShares().getList() : null,
                        CalendarElementType.CALENDAR_SET,
                        calendarSet.getName(),
                        null,
                        config,
                        cleanResult);
                cleanCalendarSetOwner(calendarSet, config, cleanResult);
                cleanCalendarSetCalendars(calendarSet, config, cleanResult);
            }
        }

        // Each non-empty set becomes one warning line and empty sets add nothing, so this method
        // returns at most fourteen lines.
        addWarning(cleanResult.getRemovedUserCalendarsForUsers(), "CONFIG_TRANSFER_Usunieto_kalendarze_uzytkownikow_dla_niezaznaczonych_uzytkownikow", warnings);
        addWarning(cleanResult.getRemovedViewCalendarsForUsers(), "CONFIG_TRANSFER_Usunieto_kalendarze_widokow_dla_niezaznaczonych_uzytkownikow", warnings);
        addWarning(cleanResult.getRemovedProcessCalendarsForUsers(), "CONFIG_TRANSFER_Usunieto_kalendarze_procesow_dla_niezaznaczonych_uzytkownikow", warnings);
        addWarning(cleanResult.getRemovedExternalCalendarsForUsers(), "CONFIG_TRANSFER_Usunieto_kalendarze_zewnetrzne_dla_niezaznaczonych_uzytkownikow", warnings);
        addWarning(cleanResult.getRemovedCalendarSetsForUsers(), "CONFIG_TRANSFER_Usunieto_zestawy_kalendarzy_dla_niezaznaczonych_uzytkownikow", warnings);
        addWarning(cleanResult.getRemovedCalendarSetsForCalendar(), "CONFIG_TRANSFER_Usunieto_zestawy_kalendarzy_z_brakujacymi_kalendarzami", warnings);
        addWarning(cleanResult.getRemovedCalendarResourceGroupsSharesForUsers(), "CONFIG_TRANSFER_Usunieto_udostepnienia_grup_zasobow_kalendarza_dla_niezaznaczonych_uzytkownikow", warnings);
        addWarning(cleanResult.getRemovedCalendarResourceGroupsSharesForGroups(), "CONFIG_TRANSFER_Usunieto_udostepnienia_grup_zasobow_kalendarza_dla_niezaznaczonych_grup", warnings);
        addWarning(cleanResult.getRemovedCalendarResourceSharesForUsers(), "CONFIG_TRANSFER_Usunieto_udostepnienia_zasobow_kalendarza_dla_niezaznaczonych_uzytkownikow", warnings);
        addWarning(cleanResult.getRemovedCalendarResourceSharesForGroups(), "CONFIG_TRANSFER_Usunieto_udostepnienia_zasobow_kalendarza_dla_niezaznaczonych_grup", warnings);
        addWarning(cleanResult.getRemovedCalendarSharesForUsers(), "CONFIG_TRANSFER_Usunieto_udostepnienia_kalendarzy_dla_niezaznaczonych_uzytkownikow", warnings);
        addWarning(cleanResult.getRemovedCalendarSharesForGroups(), "CONFIG_TRANSFER_Usunieto_udostepnienia_kalendarzy_dla_niezaznaczonych_grup", warnings);
        addWarning(cleanResult.getRemovedCalendarSetSharesForUsers(), "CONFIG_TRANSFER_Usunieto_udostepnienia_zestawow_kalendarzy_dla_niezaznaczonych_uzytkownikow", warnings);
        addWarning(cleanResult.getRemovedCalendarSetSharesForGroups(), "CONFIG_TRANSFER_Usunieto_udostepnienia_zestawow_kalendarzy_dla_niezaznaczonych_grup", warnings);

        return warnings;
    }

    /**
     * Drops user settings that are null or have no field value, and user document views whose doc
     * class is absent from the archive section; views with a null doc class are kept. Requires
     * config.getUsers() to be non-null, because its list is read directly. It always returns a new
     * empty list, so these removals appear only in the trace log.
     */
    private List<String> cleanUsers(ConfigurationDtoRoot config) {
        for (ConfigurationDtoUser user : config.getUsers().getList()) {
            if (user.getSettings() != null) {
                user.getSettings().getList().removeIf(setting -> setting == null || setting.getFieldValue() == null);
            }
            if (user.getDocumentViews() != null) {
                user.getDocumentViews().getList().removeIf(view -> {
                    String docClass = view.getDocClass();
                    if (docClass == null) return false;
                    // docClassExistInConfig is also false when the archive or its doc class
                    // container is null, so in that case every view that names a doc class is
                    // removed.
                    if (!docClassExistInConfig(config, docClass)) {
                        log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto widok dokumentów '{}' użytkownika {} , ponieważ skonfigurowana klasa dokumentu '{}' dla tego widoku nie istnieje w konfigu JSON.",
                                view.getDocumentViewName(),
                                user.getUserName(),
                                docClass);
                        return true;
                    }
                    return false;
                });
            }
        }
        return new ArrayList<>();
    }

    /**
     * Doc class cleaning runs before link cleaning. Each keeps its own CleanRightsResult, so users
     * and groups are reported separately for doc classes and for links.
     */
    private List<String> cleanArchive(ConfigurationDtoRoot config) {
        List<String> warnings = new ArrayList<>();
        warnings.addAll(cleanDocClasses(config));
        warnings.addAll(cleanLinks(config));
        return warnings;
    }

    /**
     * Removes rights on each link that belong to users or groups missing from the config. Requires
     * config.getArchive().getLinks() to be non-null.
     */
    private List<String> cleanLinks(ConfigurationDtoRoot config) {
        List<String> warnings = new ArrayList<>();
        CleanRightsResult cleanRightsResult = new CleanRightsResult();
        for (ConfigurationDtoLink link : config.getArchive().getLinks().getList()) {
            if (link.getRights() != null) {
                cleanRightsResult.merge(cleanRights(link.getRights(), config));
                // The rights container is dropped only when it is both unselected and empty. A
                // selected container survives empty: for example, if its metadata is selected and
                // all its rights were removed, the empty container stays. The rights metadata must
                // be non-null.
                if (!link.getRights().getMetadata().isSelected() && CollectionUtils.isEmpty(link.getRights().getList())) {
                    link.setRights(null);
                }
            }
        }

        addWarning(cleanRightsResult.getRemovedRightsForUsers(), "CONFIG_TRANSFER_Usunieto_uprawnienia_do_zestawow_dok_uzytkownik", warnings);
        addWarning(cleanRightsResult.getRemovedRightsForGroups(), "CONFIG_TRANSFER_Usunieto_uprawnienia_do_zestawow_dok_grupa", warnings);
        return warnings;
    }

    /**
     * For every doc class, prunes conditional protections, plain protections and rights whose user
     * or group is missing. All three feed one result, so a name appears once per kind in the
     * warnings. Requires config.getArchive().getDocClasses() to be non-null.
     */
    private List<String> cleanDocClasses(ConfigurationDtoRoot config) {
        List<String> warnings = new ArrayList<>();
        CleanRightsResult cleanRightsResult = new CleanRightsResult();

        for (ConfigurationDtoDocumentClass dc : config.getArchive().getDocClasses().getList()) {
            if (dc.getConditionProtections() != null) {
                // An explicit iterator allows removal during the walk; removing through the list
                // itself inside the loop would make the iteration throw
                // ConcurrentModificationException.
                Iterator<ConfigurationDtoDocumentClassConditionProtection> dccp = dc.getConditionProtections().getList().iterator();
                while (dccp.hasNext()) {
                    ConfigurationDtoDocumentClassConditionProtection condProt = dccp.next();
                    String resourceName = condProt.getUserId();
                    // Entries with a null or empty user id are never checked and stay. isGroup
                    // decides whether the id is looked up among group names or among user names.
                    if (StringUtils.isNotEmpty(resourceName) && resourceNotSelected(config, resourceName, condProt.isGroup())) {
                        dccp.remove();
                        log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto uprawnienie warunkowe {} ({}) w klasie dok {}, ponieważ {} ({}) nie istnieje w konfigu JSON",
                                condProt.getCondition(), condProt.getConditionType(), dc.getName(),
                                resourceName, condProt.isGroup() ? "grupa" : "użytkownik");
                        cleanRightsResult.addRemovedRight(resourceName, condProt.isGroup());
                    }
                }
                // An emptied container is replaced by null, and so is one that was already empty
                // before cleaning.
                if (CollectionUtils.isEmpty(dc.getConditionProtections().getList())) {
                    dc.setConditionProtections(null);
                }
            }
            if (dc.getProtections() != null) {
                Iterator<ConfigurationDtoDocumentClassProtection> dccpc = dc.getProtections().getList().iterator();
                while (dccpc.hasNext()) {
                    ConfigurationDtoDocumentClassProtection condProtConn = dccpc.next();
                    String resourceName = condProtConn.getResourceId();
                    // Same rule as for conditional protections, keyed by the resource id instead
                    // of the user id.
                    if (StringUtils.isNotEmpty(resourceName) && resourceNotSelected(config, resourceName, condProtConn.isGroup())) {
                        dccpc.remove();
                        log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto uprawnienie w klasie dok {}, ponieważ {} ({}) nie istnieje w konfigu JSON",
                                dc.getName(), resourceName, condProtConn.isGroup() ? "grupa" : "użytkownik");
                        cleanRightsResult.addRemovedRight(resourceName, condProtConn.isGroup());
                    }
                }

                if (CollectionUtils.isEmpty(dc.getProtections().getList())) {
                    dc.setProtections(null);
                }
            }
            if (dc.getRights() != null) {
                cleanRightsResult.merge(cleanRights(dc.getRights(), config));
                // Same dropping rule as for link rights: only a container that is both unselected
                // and empty is set to null.
                if (!dc.getRights().getMetadata().isSelected() && CollectionUtils.isEmpty(dc.getRights().getList())) {
                    dc.setRights(null);
                }
            }
        }

        addWarning(cleanRightsResult.getRemovedRightsForUsers(), "CONFIG_TRANSFER_Usunieto_uprawnienia_do_klas_dok_uzytkownik", warnings);
        addWarning(cleanRightsResult.getRemovedRightsForGroups(), "CONFIG_TRANSFER_Usunieto_uprawnienia_do_klas_dok_grupa", warnings);
        return warnings;
    }

    /**
     * Appends nothing for a null or empty collection. Otherwise it appends one line made of the
     * resolved message, a colon and the names joined by commas; for example, key K with the set
     * {u1, u2} gives "<text of K>: u1, u2". Names taken from a HashSet come out in no fixed order.
     */
    private void addWarning(Collection<String> resourcesList, String messageKey, List<String> warnings) {
        if (CollectionUtils.isNotEmpty(resourcesList)) {
            warnings.add(messageHelper.getMessage(messageKey) + ": " + String.join(", ", resourcesList));
        }
    }

    /**
     * Processes are cleaned before substitutions. Neither step removes processes or users, so the
     * substitution checks see the same process list either way.
     */
    private List<String> cleanWorkflow(ConfigurationDtoRoot config) {
        List<String> warnings = new ArrayList<>();
        warnings.addAll(cleanProcesses(config));
        warnings.addAll(cleanSubstitutions(config));
        return warnings;
    }

    /**
     * For each process, prunes notification recipients, then document views tied to a missing user
     * or doc class, then the doc classes offered for attaching documents that the archive lacks,
     * then rights. Requires the workflow, its process container and each process's notifications,
     * document views, doc classes and rights containers to be non-null. Unlike links and doc
     * classes, an emptied rights container is left in place here.
     */
    private List<String> cleanProcesses(ConfigurationDtoRoot config) {
        List<String> warnings = new ArrayList<>();
        CleanRightsResult cleanRightsResult = new CleanRightsResult();

        Set<String> removedDocumentViewsForUsers = new HashSet<>();
        Set<String> removedDocumentViewsForDocClasses = new HashSet<>();
        Set<String> removedAvailableDocClasses = new HashSet<>();

        for (ConfigurationDtoProcess process : config.getWorkflow().getProcesses().getList()) {
            // The recipient cleaner's return value is ignored, so removed recipients appear only
            // in the trace log.
            for (ConfigurationDtoProcessNotification notification : process.getNotifications().getList()) {
                cleanNotificationRecipients(config, notification, process);
            }
            Iterator<ConfigurationDtoDocumentView> it = process.getDocumentViews().getList().iterator();
            while (it.hasNext()) {
                ConfigurationDtoDocumentView view = it.next();
                // The user check runs first, so a view whose user is missing is recorded under
                // users only, even if its doc class is missing too. A null or empty user id skips
                // this check, and a null user container makes every named user count as missing.
                if (StringUtils.isNotEmpty(view.getUserId()) && (config.getUsers() == null || config.getUsers().getList().stream()
                        .noneMatch(u -> u.getUserName().equals(view.getUserId())))) {
                    removedDocumentViewsForUsers.add(view.getUserId());
                    log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto widok dokumentu o nazwie {} w procesie {}, ponieważ żaden użytkownik przypisany do widoku nie istnieje w konfigu JSON",
                            view.getDocumentViewName(), process.getProcessDefId());
                    it.remove();
                } else if (view.getDocClass() != null && !docClassExistInConfig(config, view.getDocClass())) {
                    removedDocumentViewsForDocClasses.add(view.getDocClass());
                    log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto widok dokumentu o nazwie {} w procesie {}, ponieważ przypisana klasa dok {} nie istnieje w konfigu JSON",
                            view.getDocumentViewName(), process.getProcessDefId(), view.getDocClass());
                    it.remove();
                }
            }

            // Doc class names are plain strings here; each one missing from the archive is removed
            // and named in the warning.
            process.getDocClasses().getList().removeIf(docClass -> {
                if (!docClassExistInConfig(config, docClass)) {
                    removedAvailableDocClasses.add(docClass);
                    log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto przypisaną klasę dokumentów widoczną w procesie {} przy podłączaniu dokumentów, ponieważ przypisana klasa dok {} nie istnieje w konfigu JSON",
                            process.getProcessDefId(), docClass);
                    return true;
                }
                return false;
            });

            // Process rights go through the same cleanRights rule and are merged across all
            // processes into one result.
            cleanRightsResult.merge(cleanRights(process.getRights(), config));
        }

        addWarning(cleanRightsResult.getRemovedRightsForUsers(), "CONFIG_TRANSFER_Usunieto_uprawnienia_do_procesow_uzytkownik", warnings);
        addWarning(cleanRightsResult.getRemovedRightsForGroups(), "CONFIG_TRANSFER_Usunieto_uprawnienia_do_procesow_grupa", warnings);
        addWarning(removedDocumentViewsForUsers, "CONFIG_TRANSFER_Usunieto_widoki_dokumentow_dla_nieznaznaczonych_uzytkownikow", warnings);
        addWarning(removedDocumentViewsForDocClasses, "CONFIG_TRANSFER_Usunieto_widoki_dokumentow_dla_nieznaznaczonych_klas_dok", warnings);
        addWarning(removedAvailableDocClasses, "CONFIG_TRANSFER_Usunieto_uprawnienia_do_klas_dok_w_proc_dla_niezaznaczonych_klas_dok", warnings);
        return warnings;
    }

    /**
     * Removes recipients whose type is user, group or position and whose value matches no user
     * name, group name or position symbol in the config; other recipient types are left alone. A
     * null recipient type makes the string switch throw NullPointerException. The recipient
     * container becomes null once it is empty, and the method always returns a new empty list.
     */
    private List<String> cleanNotificationRecipients(ConfigurationDtoRoot config, ConfigurationDtoProcessNotification notification, ConfigurationDtoProcess process) {
        if (notification.getRecipients() != null) {
            Iterator<ConfigurationDtoProcessNotificationRecipient> it = notification.getRecipients().getList().iterator();
            while (it.hasNext()) {
                ConfigurationDtoProcessNotificationRecipient rec = it.next();
                switch (rec.getRecipientType()) {
                    case "user":
                        if (config.getUsers() == null || config.getUsers().getList().stream()
                                .noneMatch(u -> u.getUserName().equals(rec.getRecipientVal()))) {
                            it.remove();
                            log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto odbiorcę w powiadomieniu {} w procesie {}, ponieważ użytkownik {} nie istnieje w konfigu JSON",
                                    notification.getName(), process.getProcessDefId(), rec.getRecipientVal());
                        }
                        break;
                    case "group":
                        if (config.getGroups() == null || config.getGroups().getList().stream()
                                .noneMatch(g -> g.getName().equals(rec.getRecipientVal()))) {
                            it.remove();
                            log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto odbiorcę w powiadomieniu {} w procesie {}, ponieważ grupa {} nie istnieje w konfigu JSON",
                                    notification.getName(), process.getProcessDefId(), rec.getRecipientVal());
                        }
                        break;
                    case "position":
                        // A missing structure or positions section counts as no matching position,
                        // so in that case every position recipient is removed.
                        if (config.getStructure() == null || config.getStructure().getPositions() == null ||
                                config.getStructure().getPositions().getList().stream()
                                        .noneMatch(p -> p.getSymbol().equals(rec.getRecipientVal()))) {
                            log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto odbiorcę w powiadomieniu {} w procesie {}, ponieważ stanowisko {} nie istnieje w konfigu JSON",
                                    notification.getName(), process.getProcessDefId(), rec.getRecipientVal());
                            it.remove();
                        }
                }
            }
            if (CollectionUtils.isEmpty(notification.getRecipients().getList())) {
                notification.setRecipients(null);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Removes substitutions in one pass, each for the first reason that applies: the substitute
     * equals the substituted user, the process is missing, the substitute is missing, or the
     * substituted user is missing. Only the last three reasons are recorded for warnings;
     * self-substitutions are removed silently. Requires config.getWorkflow() to be non-null.
     */
    private List<String> cleanSubstitutions(ConfigurationDtoRoot config) {
        // ArrayStack extends ArrayList in commons-collections, so here it serves as the ordinary
        // returned list; it stays empty when the substitution container is null.
        List<String> stack = new ArrayStack();
        if (config.getWorkflow().getSubstitutions() != null) {
            Set<String> removedSubstitutionsForProcesses = new HashSet<>();
            Set<String> removedSubstitutionsForUsers = new HashSet<>();

            Iterator<ConfigurationDtoSubstitution> it = config.getWorkflow().getSubstitutions().getList().iterator();
            while (it.hasNext()) {
                ConfigurationDtoSubstitution subs = it.next();
                // If either side is null, this check is skipped and the entry falls through to the
                // later checks.
                if (subs.getSubstitute() != null && subs.getSubstituted() != null && subs.getSubstitute().equals(subs.getSubstituted())) {
                    it.remove();
                } else if (subs.getProcessDefId() != null && (config.getWorkflow().getProcesses() == null
                        || config.getWorkflow().getProcesses().getList().stream()
                        .noneMatch(p -> p.getProcessDefId().equals(subs.getProcessDefId())))) {
                    // A null process id skips the process check, while a null process container
                    // makes every non-null process id count as missing.
                    removedSubstitutionsForProcesses.add(subs.getProcessDefId());
                    log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto zastępstwo {}, ponieważ proces ustawiony w zastępstwie {} nie istnieje w konfigu JSON",
                            subs, subs.getProcessDefId());
                    it.remove();
                } else if (config.getUsers() == null || config.getUsers().getList().stream()
                        .noneMatch(u -> u.getUserName().equals(subs.getSubstitute()))) {
                    // The substitute is checked before the substituted user, so when both are
                    // missing only the substitute is recorded.
                    removedSubstitutionsForUsers.add(subs.getSubstitute());
                    log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto zastępstwo {}, ponieważ użytkownik ustawiony jako zastępca {} nie istnieje w konfigu JSON",
                            subs, subs.getSubstitute());
                    it.remove();
                } else if (config.getUsers() == null || config.getUsers().getList().stream()
                        .noneMatch(u -> u.getUserName().equals(subs.getSubstituted()))) {
                    removedSubstitutionsForUsers.add(subs.getSubstituted());
                    log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto zastępstwo {}, ponieważ użytkownik ustawiony jako zastępowany {} nie istnieje w konfigu JSON",
                            subs, subs.getSubstituted());
                    it.remove();
                }
            }

            // An emptied substitution container is replaced by null before the warnings are built.
            if (CollectionUtils.isEmpty(config.getWorkflow().getSubstitutions().getList())) {
                config.getWorkflow().setSubstitutions(null);
            }
            addWarning(removedSubstitutionsForProcesses, "CONFIG_TRANSFER_Usunieto_zastepstwa_dla_niezaznacoznych_procesow", stack);
            addWarning(removedSubstitutionsForUsers, "CONFIG_TRANSFER_Usunieto_zastepstwa_dla_niezaznacoznych_uzytkownikow", stack);

        }
        return stack;
    }

    @Getter
    private class CleanRightsResult {
        private final Set<String> removedRightsForUsers;
        private final Set<String> removedRightsForGroups;

        private CleanRightsResult() {
            removedRightsForUsers = new HashSet<>();
            removedRightsForGroups = new HashSet<>();
        }

        /**
         * Routes the id by isGroup; for example, ("g1", true) goes to the group set.
         */
        public void addRemovedRight(String resourceId, boolean isGroup) {
            if (isGroup) {
                removedRightsForGroups.add(resourceId);
            } else {
                removedRightsForUsers.add(resourceId);
            }
        }

        /**
         * Adds the other result's names into this one's sets; the other result is left unchanged.
         */
        public void merge(CleanRightsResult other) {
            removedRightsForUsers.addAll(other.removedRightsForUsers);
            removedRightsForGroups.addAll(other.removedRightsForGroups);
        }
    }

    /**
     * Holds one set of names for each warning cleanCalendars can emit: owners of deselected
     * calendars per CalendarType, owners of deselected sets, missing member calendars of sets, and
     * the users or groups of removed shares per element kind.
     */
    @Getter
    private class CalendarCleanResult {
        private final Set<String> removedUserCalendarsForUsers;
        private final Set<String> removedViewCalendarsForUsers;
        private final Set<String> removedProcessCalendarsForUsers;
        private final Set<String> removedExternalCalendarsForUsers;
        private final Set<String> removedCalendarSetsForUsers;
        private final Set<String> removedCalendarSetsForCalendar;
        private final Set<String> removedCalendarResourceGroupsSharesForUsers;
        private final Set<String> removedCalendarResourceGroupsSharesForGroups;
        private final Set<String> removedCalendarResourceSharesForUsers;
        private final Set<String> removedCalendarResourceSharesForGroups;
        private final Set<String> removedCalendarSharesForUsers;
        private final Set<String> removedCalendarSharesForGroups;
        private final Set<String> removedCalendarSetSharesForUsers;
        private final Set<String> removedCalendarSetSharesForGroups;

        private CalendarCleanResult() {
            removedUserCalendarsForUsers = new HashSet<>();
            removedViewCalendarsForUsers = new HashSet<>();
            removedProcessCalendarsForUsers = new HashSet<>();
            removedExternalCalendarsForUsers = new HashSet<>();
            removedCalendarSetsForUsers = new HashSet<>();
            removedCalendarSetsForCalendar = new HashSet<>();
            removedCalendarResourceGroupsSharesForUsers = new HashSet<>();
            removedCalendarResourceGroupsSharesForGroups = new HashSet<>();
            removedCalendarResourceSharesForUsers = new HashSet<>();
            removedCalendarResourceSharesForGroups = new HashSet<>();
            removedCalendarSharesForUsers = new HashSet<>();
            removedCalendarSharesForGroups = new HashSet<>();
            removedCalendarSetSharesForUsers = new HashSet<>();
            removedCalendarSetSharesForGroups = new HashSet<>();
        }

        /**
         * Only USER, VIEW, PROCESS and EXTERNAL are recorded; a CalendarType without a case here
         * adds nothing.
         */
        public void addRemovedCalendarOwner(CalendarType calendarType, String owner) {
            switch (calendarType) {
                case USER:
                    removedUserCalendarsForUsers.add(owner);
                    break;
                case VIEW:
                    removedViewCalendarsForUsers.add(owner);
                    break;
                case PROCESS:
                    removedProcessCalendarsForUsers.add(owner);
                    break;
                case EXTERNAL:
                    removedExternalCalendarsForUsers.add(owner);
                    break;
            }
        }

        /**
         * Picks the set from the element kind first, then from isGroup; for example,
         * (CALENDAR_SET, "g1", true) lands in removedCalendarSetSharesForGroups.
         */
        public void addRemovedShare(CalendarElementType shareType, String resource, boolean isGroup) {
            switch (shareType) {
                case CALENDAR:
                    if (isGroup) {
                        removedCalendarSharesForGroups.add(resource);
                    } else {
                        removedCalendarSharesForUsers.add(resource);
                    }
                    break;
                case CALENDAR_RESOURCE_GROUP:
                    if (isGroup) {
                        removedCalendarResourceGroupsSharesForGroups.add(resource);
                    } else {
                        removedCalendarResourceGroupsSharesForUsers.add(resource);
                    }
                    break;
                case CALENDAR_RESOURCE:
                    if (isGroup) {
                        removedCalendarResourceSharesForGroups.add(resource);
                    } else {
                        removedCalendarResourceSharesForUsers.add(resource);
                    }
                    break;
                case CALENDAR_SET:
                    if (isGroup) {
                        removedCalendarSetSharesForGroups.add(resource);
                    } else {
                        removedCalendarSetSharesForUsers.add(resource);
                    }
                    break;
            }
        }

        public void addRemovedCalendarSetOwner(String owner) {
            removedCalendarSetsForUsers.add(owner);
        }

        /**
         * Records the missing member calendar's name, not the name of the set.
         */
        public void addRemovedCalendarSetCalendar(String calendar) {
            removedCalendarSetsForCalendar.add(calendar);
        }
    }

    /**
     * Kinds of shared calendar element. They choose the log text and the result set during share
     * cleaning, independently of CalendarType.
     */
    private enum CalendarElementType {
        CALENDAR,
        CALENDAR_RESOURCE_GROUP,
        CALENDAR_RESOURCE,
        CALENDAR_SET
    }

    /**
     * Removes password profile assignments whose group is missing, then those whose profile cannot
     * be found, and reports group names and user profile keys separately. Returns an empty list
     * when there is no password policy or no assignment container.
     */
    private List<String> cleanPasswordPoliciesAssignments(ConfigurationDtoRoot config) {
        List<String> stack = new ArrayStack();
        if (config.getPasswordPolicy() != null && config.getPasswordPolicy().getAssignedPasswordProfiles() != null) {
            Set<String> removedGroupsFromAssignments = new HashSet<>();
            Set<String> removedProfilesFromAssignments = new HashSet<>();

            Iterator<ConfigurationDtoPasswordPolicyAssignment> it = config.getPasswordPolicy().getAssignedPasswordProfiles().getList().iterator();
            while (it.hasNext()) {
                ConfigurationDtoPasswordPolicyAssignment assignment = it.next();
                // The group check comes first, and continue skips the profile check. A removed
                // entry is therefore not removed twice, which the iterator would reject with
                // IllegalStateException, and is not also counted under profiles.
                if (config.getGroups() == null || config.getGroups().getList().stream()
                        .noneMatch(group -> group.getName().equals(assignment.getGroupName()))) {
                    removedGroupsFromAssignments.add(assignment.getGroupName());
                    it.remove();
                    log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto przypisanie polityki haseł do profilu {}, ponieważ przypisana grupa {} nie istnieje w konfigu JSON",
                            assignment.getUserProfileKey(), assignment.getGroupName());
                    continue;
                }

                // True only when definitions exist, none of them has the assignment's user profile
                // key, and the default profile key is not the name of any
                // DefaultPasswordPolicyProfile constant. For example, user key P with no matching
                // definition but a default key equal to a constant's name keeps the assignment.
                boolean passwordPolicyProfileDoesNotExist = config.getPasswordPolicy().getPasswordPoliciesDefinitions() != null &&
                        config.getPasswordPolicy().getPasswordPoliciesDefinitions().getList().stream()
                        .noneMatch(profile -> profile.getProfileKey().equals(assignment.getUserProfileKey())) &&
                        Arrays.stream(DefaultPasswordPolicyProfile.values())
                                .noneMatch(defaultProfile -> defaultProfile.name().equals(assignment.getDefaultProfileKey()));
                // With no definitions container at all, every assignment whose group exists is
                // removed and its user profile key recorded.
                if (config.getPasswordPolicy().getPasswordPoliciesDefinitions() == null || passwordPolicyProfileDoesNotExist) {
                    removedProfilesFromAssignments.add(assignment.getUserProfileKey());
                    it.remove();
                    log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto przypisanie polityki haseł, ponieważ przypisany profil {} nie istnieje w konfigu JSON",
                            assignment.getUserProfileKey(), assignment.getUserProfileKey());
                }
            }

            // An emptied assignment container becomes null.
            if (CollectionUtils.isEmpty(config.getPasswordPolicy().getAssignedPasswordProfiles().getList())) {
                config.getPasswordPolicy().setAssignedPasswordProfiles(null);
            }
            addWarning(removedGroupsFromAssignments, "CONFIG_TRANSFER_Usunieto_przypisanie_profili_hasel_dla_niezaznacznych_grup", stack);
            addWarning(removedProfilesFromAssignments, "CONFIG_TRANSFER_Usunieto_przypisanie_profili_hasel_dla_niezaznacznych_profili", stack);
        }
        return stack;
    }

    /**
     * Removes failure notifications in scheduled tasks that are addressed to users missing from
     * the config. Tasks sit in categories, and categories with a null list are skipped. Requires
     * config.getScheduledTasks() to be non-null.
     */
    private List<String> cleanScheduledTasks(ConfigurationDtoRoot config) {
        List<String> warnings = new ArrayList<>();
        Set<String> removedNotificationsForUsers = new HashSet<>();
        // Stream.toList returns an unmodifiable list, which works here because only each task's
        // own notification list is changed, never this flattened list.
        List<ConfigurationDtoScheduledTask> scheduledTasks = config.getScheduledTasks().getList().stream()
                .filter(category -> category.getList() != null)
                .flatMap(category -> category.getList().stream())
                .toList();

        for (ConfigurationDtoScheduledTask scheduledTask : scheduledTasks) {
            if (scheduledTask.getUserNameNotifications() != null) {
                Iterator<ConfigurationDtoScheduledTaskUserNotification> iterator = scheduledTask.getUserNameNotifications().getList().iterator();
                while (iterator.hasNext()) {
                    ConfigurationDtoScheduledTaskUserNotification userNotification = iterator.next();
                    String userName = userNotification.getUserId();
                    // Blank user ids, including null, stay untouched; ids are looked up only among
                    // user names, never among groups.
                    if (StringUtils.isNotBlank(userName) &&
                            resourceNotSelected(config, userName, false)) {
                        iterator.remove();
                        log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto powiadomienie o niepowodzeniu dla użytkownika {} w zadaniu zaplanowanym {}, ponieważ użytkownik {} nie istnieje w konfiguracji JSON",
                                userName, scheduledTask.getName(), userName);
                        removedNotificationsForUsers.add(userName);

                    }

                }
            }
        }
        addWarning(removedNotificationsForUsers, "CONFIG_TRANSFER_Usunieto_powiadomienie_email_w_zadaniu_zaplanowanym_uzytkownik", warnings);
        return warnings;
    }

    /**
     * Removes each right whose resource id is not a selected user or group, according to its
     * isGroup flag, and returns a fresh result naming them for the caller to merge. Requires a
     * non-null rights container and list.
     */
    private CleanRightsResult cleanRights(ConfigurationDtoRightsContainer rights, ConfigurationDtoRoot config) {
        CleanRightsResult cleanResult = new CleanRightsResult();
        rights.getList().removeIf(right -> {
            if (resourceNotSelected(config, right.getResourceId(), right.isGroup())) {
                cleanResult.addRemovedRight(right.getResourceId(), right.isGroup());
                log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto uprawnienie {}, ponieważ {} ({}) nie istnieje w konfigu JSON",
                        right.getLevel(), right.getResourceId(), right.isGroup() ? "grupa" : "użytkownik");
                return true;
            }
            return false;
        });
        return cleanResult;
    }

    /**
     * False when the archive or its doc class container is null, so a config without an archive
     * treats every doc class as missing. Names are compared with exact, case-sensitive equals.
     */
    private boolean docClassExistInConfig(ConfigurationDtoRoot config, String docClass) {
        return config.getArchive() != null && config.getArchive().getDocClasses() != null &&
                config.getArchive().getDocClasses().getList().stream().anyMatch(dc -> dc.getName().equals(docClass));
    }

    /**
     * A resource counts as not selected when the matching container is null or no entry's name
     * equals it exactly. With isGroup false it compares user names, otherwise group names.
     */
    private boolean resourceNotSelected(ConfigurationDtoRoot config, String resource, boolean isGroup) {
        if (isGroup) {
            return config.getGroups() == null || config.getGroups().getList().stream().noneMatch(g -> g.getName().equals(resource));
        } else {
            return config.getUsers() == null || config.getUsers().getList().stream().noneMatch(u -> u.getUserName().equals(resource));
        }
    }

    /**
     * Silently removes null shares, then removes each share whose user, or failing that whose
     * group, is missing from the config, recording the name under its element kind. A null list is
     * a no-op; otherwise the list is changed in place through its iterator.
     */
    private <T> void cleanCalendarShares(List<ConfigurationDtoCalendarShare> shares,
                                         CalendarElementType shareElementType,
                                         String calendarName,
                                         CalendarType calendarType,
                                         ConfigurationDtoRoot config,
                                         CalendarCleanResult cleanResult) {
        if (shares == null) {
            return;
        }
        Iterator<ConfigurationDtoCalendarShare> sharesIterator = shares.iterator();

        while (sharesIterator.hasNext()) {
            ConfigurationDtoCalendarShare share = sharesIterator.next();
            if (share == null) {
                sharesIterator.remove();
                continue;
            }

            // Used only for the trace text; calendarType is included only for CALENDAR shares.
            String shareObjectType = "";
            switch (shareElementType) {
                case CALENDAR -> shareObjectType = "kalendarza typu " + calendarType;
                case CALENDAR_RESOURCE_GROUP -> shareObjectType = "grupy zasobów kalendarza";
                case CALENDAR_RESOURCE -> shareObjectType = "zasobu kalendarza";
                case CALENDAR_SET -> shareObjectType = "zestawu kalendarza";
            }

            // The user is checked first, and continue skips the group check after a removal,
            // because calling remove twice on the iterator would throw IllegalStateException. A
            // share with both a missing user and a missing group is therefore recorded only under
            // the user.
            if (share.getUser() != null && resourceNotSelected(config, share.getUser(), false)) {
                cleanResult.addRemovedShare(shareElementType, share.getUser(), false);
                log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto udostępnienie {} o nazwie {} dla użytkownika {}, ponieważ użytkownik {} nie istnieje w konfigu JSON",
                        shareObjectType,
                        calendarName,
                        share.getUser(),
                        share.getUser());
                sharesIterator.remove();
                continue;
            }
            if (share.getGroup() != null && resourceNotSelected(config, share.getGroup(), true)) {
                cleanResult.addRemovedShare(shareElementType, share.getGroup(), true);
                log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto udostępnienie {} o nazwie {} dla grupy {}, ponieważ grupa {} nie istnieje w konfigu JSON",
                        shareObjectType,
                        calendarName,
                        share.getGroup(),
                        share.getGroup()
                );
                sharesIterator.remove();
            }
        }
    }

    /**
     * A missing owner does not remove the calendar. It stays in the tree with its metadata marked
     * not selected, and the owner is recorded in the set for its CalendarType. A null owner is not
     * checked.
     */
    private void cleanCalendarOwner(ConfigurationDtoCalendar calendar,
                                    CalendarType calendarType,
                                    ConfigurationDtoRoot config,
                                    CalendarCleanResult cleanResult) {
            if (calendar.getOwner() != null && resourceNotSelected(config, calendar.getOwner(), false)) {
                cleanResult.addRemovedCalendarOwner(calendarType, calendar.getOwner());
                log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto kalendarz typu {} {}, ponieważ użytkownik {} nie istnieje w konfigu JSON",
                        calendarType,
                        calendar.getName(),
                        calendar.getOwner()
                );
                calendar.getMetadata().setSelected(false);
            }
    }
    /**
     * Same rule for calendar sets: a missing owner deselects the set and is recorded.
     */
    private void cleanCalendarSetOwner(ConfigurationDtoCalendarSet calendarSet,
                                       ConfigurationDtoRoot config,
                                       CalendarCleanResult cleanResult) {
        if (calendarSet.getOwner() != null && resourceNotSelected(config, calendarSet.getOwner(), false)) {
            cleanResult.addRemovedCalendarSetOwner(calendarSet.getOwner());
            log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto zestaw kalendarzy {}, ponieważ użytkownik {} nie istnieje w konfigu JSON",
                    calendarSet.getName(),
                    calendarSet.getOwner()
            );
            calendarSet.getMetadata().setSelected(false);
        }
    }
    /**
     * Deselects the set once for each missing member calendar and records each missing member's
     * name; the loop does not stop at the first one. Each member is looked up by name in the
     * calendar list of its own type.
     */
    private void cleanCalendarSetCalendars(ConfigurationDtoCalendarSet calendarSet,
                                           ConfigurationDtoRoot config,
                                           CalendarCleanResult cleanResult) {
        if (calendarSet.getCalendars() == null) {
            return;
        }
        List<ConfigurationDtoCalendarSetCalendar> calendars = calendarSet.getCalendars().getList();
        for (ConfigurationDtoCalendarSetCalendar calendar : calendars) {
            // CalendarType.valueOf throws IllegalArgumentException when the stored type string is
            // not a constant name, and NullPointerException when it is null.
            if (!isCalendarSelected(calendar.getName(), CalendarType.valueOf(calendar.getType()), config)) {
                cleanResult.addRemovedCalendarSetCalendar(calendar.getName());
                log.trace("[CONFIG TRANSFER] Z pliku konfiguracyjnego usunięto zestaw kalendarzy {}, ponieważ kalendarz {} nie istnieje w konfigu JSON",
                        calendarSet.getName(),
                        calendar.getName()
                );
                calendarSet.getMetadata().setSelected(false);
            }
        }
    }

    /**
     * False when there is no calendar section or no list for the type; otherwise true if any
     * calendar of that type has exactly this name. Only presence by name counts.
     */
    private boolean isCalendarSelected(String name, CalendarType type, ConfigurationDtoRoot config) {
        if (config.getCalendars() == null) {
            return false;
        }
        List<? extends ConfigurationDtoCalendar> calendars = getCalendars(type, config);
        if (calendars == null) {
            return false;
        }
        return calendars.stream().anyMatch(dto -> dto.getName().equals(name));
    }
    /**
     * Maps a CalendarType to its calendar list. A missing USER container yields an empty list and
     * the other three yield null; isCalendarSelected turns both into false. Any other type throws
     * IllegalStateException. Expects config.getCalendars() to be non-null, which
     * isCalendarSelected checks first.
     */
    private List<? extends ConfigurationDtoCalendar> getCalendars(CalendarType type, ConfigurationDtoRoot config ) {
        ConfigurationDtoCalendarsContainer calendars = config.getCalendars();
        return switch (type) {
            case USER -> calendars.getUserCalendars() != null ? calendars.getUserCalendars().getList() : new ArrayList<>();
            case VIEW -> calendars.getViewCalendars() != null ? calendars.getViewCalendars().getList() : null;
            case PROCESS -> calendars.getProcessCalendars() != null ? calendars.getProcessCalendars().getList() : null;
            case EXTERNAL -> calendars.getExternalCalendars() != null ? calendars.getExternalCalendars().getList() : null;
            default -> throw new IllegalStateException("Unexpected value: " + type);
        };
    }
}

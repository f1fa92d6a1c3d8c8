/*
 * Gathers the system's configuration for export, either as one ConfigurationDtoRoot tree or as a
 * single section chosen by ConfigurationTypes. Most sections come from their own injected
 * exporter; this class supplies shared inputs, such as the rights list and the document and
 * user-search views, filters some of them, and places each resulting list into the matching node
 * of the tree. The full export loads those shared inputs once and reuses them, whereas the
 * per-type export reloads whatever its one section needs. Validation is delegated to the injected
 * ConfigurationExportValidator, which either lets the tree through or turns its errors into an
 * exception.
 */
package com.valdador.pwfl.configuration;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.authorization.Right;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.configuration.archive.ConfigurationExportDevices;
import com.valdador.pwfl.configuration.archive.ConfigurationExportDirectories;
import com.valdador.pwfl.configuration.archive.ConfigurationExportDocumentClasses;
import com.valdador.pwfl.configuration.archive.ConfigurationExportLinks;
import com.valdador.pwfl.configuration.calendar.ConfigurationExportCalendars;
import com.valdador.pwfl.configuration.dashboard.ConfigurationExportDashboards;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.scheduledTasks.ConfigurationExportScheduledTasksCategory;
import com.valdador.pwfl.configuration.structure.ConfigurationExportOrgUnits;
import com.valdador.pwfl.configuration.structure.ConfigurationExportPositions;
import com.valdador.pwfl.configuration.translations.ConfigurationExportTranslations;
import com.valdador.pwfl.configuration.user.ConfigurationExportDomains;
import com.valdador.pwfl.configuration.user.ConfigurationExportGlobalPasswordPolicy;
import com.valdador.pwfl.configuration.user.ConfigurationExportGroups;
import com.valdador.pwfl.configuration.user.ConfigurationExportPasswordPolicies;
import com.valdador.pwfl.configuration.user.ConfigurationExportPasswordPolicyAssignments;
import com.valdador.pwfl.configuration.user.ConfigurationExportUsers;
import com.valdador.pwfl.configuration.view.ConfigurationExportViews;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationExportProcess;
import com.valdador.pwfl.configuration.workflow.substitution.ConfigurationExportSubstitutions;
import com.valdador.pwfl.favourites.configurationTransfer.ConfigurationExporterFavourites;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewAccessLevel;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigurationExportServiceImpl extends ConfigurationTransferServiceBase implements
                                                                                     ConfigurationExportService {

    @Autowired
    private ConfigurationExportGroups exportGroups;
    @Autowired
    private ConfigurationExportDomains exportDomains;
    @Autowired
    private ConfigurationExportPositions exportPositions;
    @Autowired
    private ConfigurationExportOrgUnits exportOrgUnits;
    @Autowired
    private ConfigurationExportUsers exportUsers;
    @Autowired
    private ConfigurationExportDevices exportDevices;
    @Autowired
    private ConfigurationExportDirectories exportDirectories;
    @Autowired
    private ConfigurationExportDocumentClasses exportDocClasses;
    @Autowired
    private ConfigurationExportLinks exportLinks;
    @Autowired
    private ConfigurationExportProcess exportProcesses;
    @Autowired
    private ConfigurationExportSubstitutions exportSubstitutions;
    @Autowired
    private ConfigurationExportViews exportViews;
    @Autowired
    private ConfigurationExportDashboards exportDashboards;
    @Autowired
    private ConfigurationExporterFavourites configurationExporterFavourites;
    /**
     * Used only by validConfig; its result decides whether the tree is returned or rejected.
     */
    @Autowired
    private ConfigurationExportValidator validator;
    @Autowired
    private ConfigurationExportScheduledTasksCategory exportScheduledTasks;

    @Autowired
    private ConfigurationExportTranslations exportTranslations;

    @Autowired
    private ConfigurationExportPasswordPolicies exportPasswordPolicies;

    @Autowired
    private ConfigurationExportGlobalPasswordPolicy exportGlobalPasswordPolicy;

    @Autowired
    private ConfigurationExportPasswordPolicyAssignments exportPasswordPolicyAssignments;

    @Autowired
    private ConfigurationExportCalendars exportCalendars;

    /**
     * Builds the full export tree. Rights, user-search views and document views are each read once
     * up front and handed to the exporters that need them, so a change in what an exporter takes
     * has to be made here and in the matching case of exportConfiguration.
     */
    @Override
    public ConfigurationDtoRoot getBaseConfiguration() {
        List<Right> allRights = getAllRights();
        List<UserSearchViewTable> allViewsInBase = exportViews.getAllViews();
        List<DocumentViewsTable> allDocumentsViews = DocumentViewsMethods.getAllDocumentViews();

        ConfigurationDtoRoot config = new ConfigurationDtoRoot();

        // Document views whose process-definition id is null, empty or whitespace
        // (StringUtils.isBlank) go to the users exporter; the rest go to processes below, so the
        // two filters partition the list and each view is exported once.
        List<DocumentViewsTable> docViewsForAllProcesses =
            allDocumentsViews.stream().filter(dv -> StringUtils.isBlank(dv.getProc_def_id()))
                .collect(Collectors.toList());
        config.getUsers().setList(
            exportUsers.exportConfiguration(docViewsForAllProcesses, allViewsInBase, allRights));
        config.getGroups().setList(exportGroups.exportConfiguration(allRights));
        config.getDomains().setList(exportDomains.exportConfiguration());
        config.getStructure().getPositions().setList(exportPositions.exportConfiguration());
        config.getStructure().getOrgunits().setList(exportOrgUnits.exportConfiguration());
        config.getArchive().getDevices().setList(exportDevices.exportConfiguration());
        config.getArchive().getDirectories().setList(exportDirectories.exportConfiguration());
        config.getArchive().getDocClasses().setList(exportDocClasses.exportConfiguration(allRights));
        config.getArchive().getLinks().setList(exportLinks.exportConfiguration(allRights));
        // Complement of the filter above, keeping views that carry a process-definition id; these
        // go to the process exporter together with the rights.
        List<DocumentViewsTable> docViewsAssignToProcesses =
            allDocumentsViews.stream().filter(dv -> StringUtils.isNotBlank(dv.getProc_def_id()))
                .collect(Collectors.toList());
        config.getWorkflow().getProcesses()
            .setList(exportProcesses.exportConfiguration(allRights, docViewsAssignToProcesses));
        config.getWorkflow().getSubstitutions().setList(exportSubstitutions.exportConfiguration());
        // Views are exported once and then split by access level, compared ignoring case against
        // the enum names; a view whose level is neither PRIVATE nor PUBLIC lands in neither list,
        // and a null level throws NullPointerException inside the filter.
        List<ConfigurationDtoView> allViews = exportViews.exportConfiguration(allViewsInBase);
        config.getViews().getPrivateViews()
            .setList(allViews.stream()
                .filter(v -> v.getAccessLevel().equalsIgnoreCase(ViewAccessLevel.PRIVATE.name()))
                .collect(Collectors.toList()));
        config.getViews().getPublicViews()
            .setList(allViews.stream()
                .filter(v -> v.getAccessLevel().equalsIgnoreCase(ViewAccessLevel.PUBLIC.name()))
                .collect(Collectors.toList()));
        config.getDashboards().setList(exportDashboards.exportConfig());
        config.getScheduledTasks().setList(exportScheduledTasks.exportConfiguration());
        config.getFavourites().setList(configurationExporterFavourites.exportConfig());
        config.getPasswordPolicy().getPasswordPoliciesDefinitions()
            .setList(exportPasswordPolicies.exportConfiguration());
        config.getPasswordPolicy().getGlobalPasswordPolicy()
            .setList(exportGlobalPasswordPolicy.exportConfiguration());
        config.getPasswordPolicy().getAssignedPasswordProfiles()
            .setList(exportPasswordPolicyAssignments.exportConfiguration());

        // Translation export can fail with the checked JsonProcessingException; it is rethrown
        // inside ServiceException, which aborts building the whole tree instead of returning it
        // without translations.
        try {
            config.getTranslations().setList(exportTranslations.exportConfiguration());
        } catch (JsonProcessingException e) {
            throw new ServiceException(e);
        }
        // Plugins are appended with addAll to the list the plugins node already holds rather than
        // replaced via setList, and they come from the inherited pluginConfigurationService rather
        // than an exporter field.
        config.getPlugins().getList().addAll(pluginConfigurationService.getAllPluginConfigurations());

        // Each calendar sub-list is filled by a separate call on the one calendar exporter.
        config.getCalendars().getCalendarResourceGroups().setList(exportCalendars.exportGroupResources());
        config.getCalendars().getCalendarResources().setList(exportCalendars.exportResources());
        config.getCalendars().getUserCalendars().setList(exportCalendars.exportUserCalendars());
        config.getCalendars().getViewCalendars().setList(exportCalendars.exportViewCalendars());
        config.getCalendars().getProcessCalendars().setList(exportCalendars.exportProcessCalendars());
        config.getCalendars().getExternalCalendars().setList(exportCalendars.exportExternalCalendars());
        config.getCalendars().getCalendarSets().setList(exportCalendars.exportCalendarSets());

        // Called only after every section has been set, so the inherited removeUnnecessaryElements
        // step receives the complete tree.
        removeUnnecessaryElements(config);
        return config;
    }

    /**
     * Returns the list for one section, matching the code that fills the same node in
     * getBaseConfiguration. Shared inputs are fetched per call, so GROUPS, USERS, DOCCLASSES,
     * LINKS and PROCESSES each query rights again, and the view cases export all views before
     * filtering. The result is not passed through removeUnnecessaryElements. A type with no case
     * throws IllegalArgumentException, and a null type fails with NullPointerException at the
     * switch.
     */
    @Override
    public List<?> exportConfiguration(ConfigurationTypes type) {
        switch (type) {
            case GROUPS:
                return exportGroups.exportConfiguration(getAllRights());
            case DOMAINS:
                return exportDomains.exportConfiguration();
            case USERS:
                // Same blank proc_def_id filter as the full export, so users receive only document
                // views not tied to a process.
                List<DocumentViewsTable> docViewsForAllProcesses =
                    DocumentViewsMethods.getAllDocumentViews().stream()
                        .filter(dv -> StringUtils.isBlank(dv.getProc_def_id()))
                        .collect(Collectors.toList());
                return exportUsers.exportConfiguration(docViewsForAllProcesses,
                    exportViews.getAllViews(), getAllRights());
            case POSITIONS:
                return exportPositions.exportConfiguration();
            case ORGUNITS:
                return exportOrgUnits.exportConfiguration();
            case DEVICES:
                return exportDevices.exportConfiguration();
            case DIRECTORIES:
                return exportDirectories.exportConfiguration();
            case DOCCLASSES:
                return exportDocClasses.exportConfiguration(getAllRights());
            case LINKS:
                return exportLinks.exportConfiguration(getAllRights());
            // Opposite filter: only document views with a non-blank proc_def_id are passed along
            // with the rights.
            case PROCESSES:
                return exportProcesses.exportConfiguration(getAllRights(),
                    DocumentViewsMethods.getAllDocumentViews().stream()
                        .filter(documentViewsTable -> StringUtils
                            .isNotBlank(documentViewsTable.getProc_def_id()))
                        .collect(Collectors.toList()));
            case SUBSTITUTIONS:
                return exportSubstitutions.exportConfiguration();
            // Both view cases export all user-search views and then keep one access level, so each
            // runs the full view export on its own.
            case PRIVATEVIEWS:
                return exportViews.exportConfiguration(exportViews.getAllViews()).stream()
                    .filter(view -> view.getAccessLevel()
                        .equalsIgnoreCase(ViewAccessLevel.PRIVATE.name()))
                    .collect(Collectors.toList());
            case PUBLICVIEWS:
                return exportViews.exportConfiguration(exportViews.getAllViews()).stream()
                    .filter(view -> view.getAccessLevel()
                        .equalsIgnoreCase(ViewAccessLevel.PUBLIC.name()))
                    .collect(Collectors.toList());
            case DASHBOARDS:
                return exportDashboards.exportConfig();
            case SCHEDULEDTASKS:
                return exportScheduledTasks.exportConfiguration();
            case FAVOURITES:
                return configurationExporterFavourites.exportConfig();
            case CALENDARRESOURCES:
                return exportCalendars.exportResources();
            case CALENDARRESOURCEGROUPS:
                return exportCalendars.exportGroupResources();
            case USERCALENDARS:
                return exportCalendars.exportUserCalendars();
            case VIEWCALENDARS:
                return exportCalendars.exportViewCalendars();
            case PROCESSCALENDARS:
                return exportCalendars.exportProcessCalendars();
            case EXTERNALCALENDARS:
                return exportCalendars.exportExternalCalendars();
            case CALENDARSETS:
                return exportCalendars.exportCalendarSets();
            // The checked JSON failure is wrapped exactly as in getBaseConfiguration; the return
            // inside try keeps the case from falling through.
            case TRANSLATIONS:
                try {
                    return exportTranslations.exportConfiguration();
                } catch (JsonProcessingException exception) {
                    throw new ServiceException(exception);
                }
            case PASSWORDPOLICIESDEFINITIONS:
                return exportPasswordPolicies.exportConfiguration();
            case GLOBALPASSWORDPOLICY:
                return exportGlobalPasswordPolicy.exportConfiguration();
            case ASSIGNEDPASSWORDPROFILES:
                return exportPasswordPolicyAssignments.exportConfiguration();
            // Plugins come straight from the inherited plugin service, not from an exporter field.
            case PLUGINS:
                return pluginConfigurationService.getAllPluginConfigurations();
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Passes the tree to the export validator; on success the same instance is returned, otherwise
     * ConfigurationTransferValidationException carries the collected errors and nothing is
     * returned.
     */
    @Override
    public ConfigurationDtoRoot validConfig(ConfigurationDtoRoot config) {
        ConfigurationTransferValidationResult validationResult = validator.validate(config);
        if (validationResult.success()) {
            return config;
        }
        throw new ConfigurationTransferValidationException(validationResult.getErrors());
    }

    /**
     * Loads Right entities inside a Hibernate transaction opened through TransactionWrapper,
     * keeping only those whose type property equals 0 or 1 as byte values; rights of any other
     * type are left out of each export that takes rights. The untyped criteria list is returned
     * under the callable's List<Right> type.
     */
    private List<Right> getAllRights() {
        return TransactionWrapper.get()
                .doInHibernateTransaction((TransactionWrapper.HibernateCallable<List<Right>>) session -> {
                    DetachedCriteria dc = DetachedCriteria.forClass(Right.class);
                    dc.add(Restrictions.or(Restrictions.eq("type", (byte) 0),
                        Restrictions.eq("type", (byte) 1)));
                    return dc.getExecutableCriteria(session).list();
                });
    }

}

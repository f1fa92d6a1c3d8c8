/*
 * Builds the exported configuration of each process type returned by the process service, one
 * ConfigurationDtoProcess per type. exportConfiguration first loads all settings, templates,
 * document classes, notifications, replacements, fields and header fields in one go. Then, for
 * each process, it hands those shared lists to per-section exporter components that filter them by
 * process definition id. The document class type, the replacement type and the rights are worked
 * out here from the same lists. Each finished DTO is logged at trace level, and the list is
 * returned sorted by its metadata display value.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.google.common.collect.Lists;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.authorization.Right;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.administration.processField.ProcessFieldService;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessDocumentTemplate;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotification;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationActivity;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipient;
import com.valdador.pwfl.configuration.right.ConfigurationDtoRightConverter;
import com.valdador.pwfl.notification.NotificationDefService;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;
import com.valdador.pwfl.workflow.process.ProcessData;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessDocumentClassDao;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class ConfigurationExportProcess {

    /**
     * The section exporters each filter one preloaded list by process definition id; the services
     * below are used only to load those lists once per export.
     */
    @Autowired
    private ProcessService processService;
    @Autowired
    private DocumentTemplateService documentTemplateService;
    @Autowired
    private ProcessDataService processDataService;
    @Autowired
    private ConfigurationExportProcessNotifications exportNotifications;
    @Autowired
    private ConfigurationExportProcessDocumentTemplates exportTemplates;
    @Autowired
    private ConfigurationExportProcessDocumentViews exportViews;
    @Autowired
    private ConfigurationExportProcessSettings exportSettings;
    @Autowired
    private ConfigurationExportProcessReplacements exportReplacements;
    @Autowired
    private ConfigurationExportProcessFields exportFields;
    @Autowired
    private ConfigurationExportProcessHeaderFields exportHeaderFields;
    @Autowired
    private ProcessDocumentClassDao procDefDocClassDao;
    @Autowired
    private ReplacementService replacementService;
    @Autowired
    private NotificationDefService notificationDefService;
    @Autowired
    private ProcessFieldService processFieldService;
    @Autowired
    private ProcessHeaderFieldService processHeaderFieldService;

    /**
     * allRights is filtered per process here, while docViewsAssignToProcesses goes unchanged to
     * the document view exporter, which picks out the views of each process itself.
     */
    @Transactional
    public List<ConfigurationDtoProcess> exportConfiguration(List<Right> allRights, List<DocumentViewsTable> docViewsAssignToProcesses) {
        List<ConfigurationDtoProcess> processesDto = Lists.newArrayList();
        // The false argument is passed as is; the loop exports exactly the process types returned
        // here.
        List<ProcessType> processes = processService.getAllProcessTypes(false);
        // Every table is read once here, before the loop, and each per-process step filters these
        // lists by id instead of querying again.
        List<ProcessData> allProcessesOptions = processDataService.getAll();
        List<DocumentTemplateTable> allProcessesTemplates = documentTemplateService.getAll();
        List<ProcessDocumentClass> allProcessesDocClasses = procDefDocClassDao.getAll();
        // Notifications are converted to DTOs once, and the notification exporter changes these
        // same DTO objects in place while handling each process.
        List<ConfigurationDtoProcessNotification> allProcessesNotifications = ConfigurationDtoProcessNotificationConverter.convertToDto(notificationDefService.getAllNotificationDefs());
        List<ConfigurationDtoProcessNotificationActivity> allProcessesNotificationsProcAct = ConfigurationDtoProcessNotificationActivityConverter.convertToDto(notificationDefService.getAllProcessesNotificationActivities());
        List<ConfigurationDtoProcessNotificationRecipient> allProcessesNotificationsRecipients = ConfigurationDtoProcessNotificationRecipientConverter.convertToDto(notificationDefService.getAllProcessesNotificationsRecipients());
        List<Replacement> allProcessesReplacements = replacementService.getAll();
        List<ProcessField> allProcessesFields = processFieldService.getAll();
        List<ProcessHeaderField> allProcessesHeaderFields = processHeaderFieldService.getAll();

        for (ProcessType process : processes) {
            ConfigurationDtoProcess dto = new ConfigurationDtoProcess(process.getProcessDefId());
            dto.getNotifications().setList(exportNotifications.exportConfiguration(process.getProcessDefId(), allProcessesNotifications, allProcessesNotificationsProcAct, allProcessesNotificationsRecipients));
            dto.getTemplates().setList(exportTemplates.exportConfiguration(process.getProcessDefId(), allProcessesTemplates));
            dto.getDocumentViews().setList(exportViews.exportConfiguration(process.getProcessDefId(), docViewsAssignToProcesses));
            dto.getSettings().setList(exportSettings.exportConfiguration(process.getProcessDefId(), allProcessesOptions));
            // The document class type and the replacement type come from specific settings rows of
            // this process; either is null when the process has no such row with a non-null value.
            String docClassTypeValue = getDocClassTypeValue(allProcessesOptions, process.getProcessDefId());
            dto.getDocClasses().setDocClassTypeValue(docClassTypeValue);
            dto.getDocClasses().setList(getDocClassesForProcess(allProcessesDocClasses, process.getProcessDefId()));
            String replacementTypeValue = getReplacementTypeValue(allProcessesOptions, process.getProcessDefId());
            dto.getReplacements().setReplacementTypeValue(replacementTypeValue);
            dto.getReplacements().setList(exportReplacements.exportConfiguration(process.getProcessDefId(), allProcessesReplacements));
            dto.getRights().setList(getProcessRights(process.getProcessDefId(), allRights));
            dto.getFields().setList(exportFields.exportConfiguration(process.getProcessDefId(), allProcessesFields));
            dto.getHeaderFields().setList(exportHeaderFields.exportConfiguration(process.getProcessDefId(), allProcessesHeaderFields));
            processesDto.add(dto);
            logExportedProcesses(dto);
        }
        // The result is sorted by metadata display value, not in the order the process types were
        // read; for display values Beta and Alpha the list comes back as Alpha, Beta.
        return processesDto.stream().sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList());
    }

    /**
     * Writes trace-level lines with the names of the exported notifications, templates and
     * document views, joined with commas; an empty section logs an empty string.
     */
    private static void logExportedProcesses(ConfigurationDtoProcess dto) {
        log.trace("[CONFIG TRANSFER] Process {} loaded", dto.getProcessDefId());
        log.trace("[CONFIG TRANSFER] Process {} notifications {} loaded", dto.getProcessDefId(), dto.getNotifications().getList().stream().map(ConfigurationDtoProcessNotification::getName).collect(Collectors.joining(", ")));
        log.trace("[CONFIG TRANSFER] Process {} templates {} loaded", dto.getProcessDefId(), dto.getTemplates().getList().stream().map(ConfigurationDtoProcessDocumentTemplate::getTemplateName).collect(Collectors.joining(", ")));
        log.trace("[CONFIG TRANSFER] Process {} templates {} loaded", dto.getProcessDefId(), dto.getTemplates().getList().stream().map(ConfigurationDtoProcessDocumentTemplate::getTemplateName).collect(Collectors.joining(", ")));
        log.trace("[CONFIG TRANSFER] Process {} document views {} loaded", dto.getProcessDefId(), dto.getDocumentViews().getList().stream().map(ConfigurationDtoDocumentView::getDocumentViewName).collect(Collectors.joining(", ")));
    }

    /**
     * Returns the names of the document classes linked to the process, in the order of the
     * preloaded list; a process with no links gets an empty list.
     */
    private List<String> getDocClassesForProcess(List<ProcessDocumentClass> allProcessesDocClasses, String processDefId) {
        return allProcessesDocClasses.stream().filter(pdc -> pdc.getProcessDefId().equals(processDefId)).map(pdc -> pdc.getDocclass().getName()).collect(Collectors.toList());
    }

    /**
     * processName receives the process definition id from the caller. Keeps the rights whose type
     * byte value is 0 and whose level contains this process according to
     * ConfigurationDtoRight.levelContainsProcess, then converts them.
     */
    private List<ConfigurationDtoRight> getProcessRights(String processName, List<Right> allRights) {
        List<Right> dcRights = allRights.stream()
                .filter(r -> r.getType().byteValue() == 0)
                .filter(r -> ConfigurationDtoRight.levelContainsProcess(r.getLevel(), processName)).collect(Collectors.toList());

        return ConfigurationDtoRightConverter.convertToDto(dcRights);
    }

    /**
     * Finds this process's settings rows named processDocClassType and returns a value from them;
     * rows with a null value are passed over, so the first non-null one wins. Example: rows (P1,
     * processDocClassType, null) and (P1, processDocClassType, X) give X for P1, and a process
     * with no such row gives null.
     */
    private String getDocClassTypeValue(List<ProcessData> allProcessesOptions, String processDefId) {
        Optional<String> replacementTypeSettingValue = allProcessesOptions.stream()
                .filter(setting -> setting.getProcessTypeName().equals(processDefId))
                .filter(setting -> setting.getProcessFieldName().equals("processDocClassType"))
                .map(ProcessData::getProcessFieldValue)
                .filter(Objects::nonNull)
                .findFirst();
        return replacementTypeSettingValue.orElse(null);
    }

    /**
     * Same lookup as the one above, but for the setting processReplacementVarType; the result
     * becomes the DTO's replacement type value, or null when absent.
     */
    private String getReplacementTypeValue(List<ProcessData> allProcessesOptions, String processDefId) {
        Optional<String> replacementTypeSettingValue = allProcessesOptions.stream()
                .filter(setting -> setting.getProcessTypeName().equals(processDefId))
                .filter(setting -> setting.getProcessFieldName().equals("processReplacementVarType"))
                .map(ProcessData::getProcessFieldValue)
                .filter(Objects::nonNull)
                .findFirst();
        return replacementTypeSettingValue.orElse(null);
    }

}

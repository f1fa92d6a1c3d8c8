/*
 * Copies the process-level parts of an imported configuration into the current repository, one
 * process DTO at a time, inside a single transaction. It first loads, once, every stored
 * notification definition, notification activity link, notification recipient, document template,
 * replacement, process-bound document view and process field. It then passes these snapshots, the
 * imported document classes and a shared audit to nine specialised importers. Each importer
 * narrows a snapshot to its own process and decides what to add. The importers run in a fixed
 * order for every process, and the snapshots are not reloaded between processes.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.notification.NotificationDefTable;
import com.valdador.pwfl.notification.NotificationProcActTable;
import com.valdador.pwfl.notification.NotificationRecipientTable;
import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.administration.processField.ProcessFieldService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.notification.NotificationDefService;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportProcess {

    @Autowired
    private ProcessService processService;

    @Autowired
    private ConfigurationImportProcessNotifications importProcessNotifications;

    @Autowired
    private ConfigurationImportProcessDocumentTemplates importProcessTemplates;

    @Autowired
    private ConfigurationImportProcessSettings importProcessSettings;

    @Autowired
    private ConfigurationImportProcessFields importProcessFields;

    @Autowired
    private ConfigurationImportProcessDocumentViews importProcessDocumentViews;

    @Autowired
    private ConfigurationImportProcessReplacements importReplacements;

    @Autowired
    private ConfigurationImportProcessDocumentClasses importDocClasses;

    @Autowired
    private ConfigurationImportProcessRights importRights;

    @Autowired
    private ConfigurationImportProcessHeaderFields importProcessHeaderFields;

    @Autowired
    private DocumentTemplateService documentTemplateService;

    @Autowired
    private ReplacementService replacementService;

    @Autowired
    private NotificationDefService notificationDefService;

    @Autowired
    private ProcessFieldService processFieldService;

    @Transactional
    public void importConfiguration(List<ConfigurationDtoProcess> processesDto, List<DocumentClass> importedDocClasses,
                                    ConfigurationTransferAudit importAudit) {
        // A null or empty list skips even the database reads below.
        if (CollectionUtils.isNotEmpty(processesDto)) {
            // Each list is read once per call. The importers compare against these lists rather
            // than querying again, so rows saved for one process are not in the lists the next
            // process sees.
            List<NotificationDefTable> allProcessesNotificationsInBase = notificationDefService.getAllNotificationDefs();
            List<NotificationProcActTable> allProcessesNotificationsProcActInBase = notificationDefService.getAllProcessesNotificationActivities();
            List<NotificationRecipientTable> allProcessesNotificationsRecipientsInBase = notificationDefService.getAllProcessesNotificationsRecipients();
            List<DocumentTemplateTable> allProcessesTemplatesInBase = documentTemplateService.getAll();
            List<Replacement> allProcessesReplacementsInBase = replacementService.getAll();
            // Views without a process definition id are dropped here, so the per-process filter in
            // the document view importer can call equals on that id without a null check.
            List<DocumentViewsTable> allProcessesViewInBase = DocumentViewsMethods.getAllDocumentViews().stream()
                    .filter(dv -> StringUtils.isNotBlank(dv.getProc_def_id())).collect(Collectors.toList());
            List<ProcessField> allProcessesFieldsInBase = processFieldService.getAll();

            // Get process types from current repository (not from export data)
            List<ProcessType> processTypes = processService.getAllProcessTypes(false);

            // A DTO is skipped silently, with no audit entry, when it is unselected or when its
            // process definition id matches none of the loaded process types. For example, with P1
            // and P2 in the export and only P1 stored, only P1 is imported.
            for (ConfigurationDtoProcess processDto : processesDto) {
                // Import only selected processes that already exist in repository
                if (processDto.getMetadata().isSelected() &&
                        processTypes.stream().anyMatch(processType -> processType.getProcessDefId().equals(processDto.getProcessDefId()))) {
                    // Every importer except the document class one receives the same audit object,
                    // so its entries accumulate across all processes in this import.
                    importProcessNotifications.importConfiguration(processDto, allProcessesNotificationsInBase, allProcessesNotificationsProcActInBase, allProcessesNotificationsRecipientsInBase, importAudit);
                    importProcessTemplates.importConfiguration(processDto, allProcessesTemplatesInBase, importAudit);
                    importProcessSettings.importConfiguration(processDto, importAudit);
                    importProcessDocumentViews.importConfiguration(processDto, allProcessesViewInBase, importedDocClasses, importAudit);
                    importReplacements.importConfiguration(processDto, allProcessesReplacementsInBase, importAudit);
                    // Links are made only for names found in importedDocClasses, and this call
                    // writes no audit entry.
                    importDocClasses.importConfiguration(processDto, importedDocClasses);
                    importRights.importConfiguration(processDto, importAudit);
                    importProcessFields.importConfiguration(processDto, allProcessesFieldsInBase, importAudit);
                    importProcessHeaderFields.importConfiguration(processDto, importAudit);
                }
            }
        }
    }
}

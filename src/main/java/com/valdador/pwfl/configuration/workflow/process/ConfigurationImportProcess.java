/*
 * Imports process configuration from a list of exported process DTOs into the running system.
 * importConfiguration reads the current notifications, notification activities and recipients,
 * templates, replacements, process-bound document views and fields once. Then, for each DTO marked
 * selected whose process type already exists, it calls the section importers in a fixed order.
 * Each importer receives the DTO, the audit object and the override flag, plus the current rows it
 * needs. The imported document classes go to the document view and document class importers, and
 * the imported users go to the document view importer.
 */
package com.valdador.pwfl.configuration.workflow.process;

import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.administration.processField.ProcessFieldService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.notification.NotificationDefService;
import com.valdador.pwfl.notification.NotificationDefTable;
import com.valdador.pwfl.notification.NotificationProcActTable;
import com.valdador.pwfl.notification.NotificationRecipientTable;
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

	/**
	 * Runs in one Spring transaction when called through the bean, so a runtime exception from any
	 * section importer rolls back the work of all processes in the call. Processes in the DTO list
	 * but not in the system are skipped, not created.
	 */
	@Transactional
	public void importConfiguration(List<ConfigurationDtoProcess> processesDto, List<DocumentClass> importedDocClasses, List<User> importedUsers, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
		// Null or empty input returns before any database read.
		if (CollectionUtils.isEmpty(processesDto)) {
			return;
		}
		// These lists are read once, before the loop, and the same list objects are handed to
		// every iteration.
		List<NotificationDefTable> allProcessesNotificationsInBase = notificationDefService.getAllNotificationDefs();
		List<NotificationProcActTable> allProcessesNotificationsProcActInBase = notificationDefService.getAllProcessesNotificationActivities();
		List<NotificationRecipientTable> allProcessesNotificationsRecipientsInBase = notificationDefService.getAllProcessesNotificationsRecipients();
		List<DocumentTemplateTable> allProcessesTemplatesInBase = documentTemplateService.getAll();
		List<Replacement> allProcessesReplacementsInBase = replacementService.getAll();
		// Only document views bound to a process are kept: a null, empty or whitespace-only
		// proc_def_id drops the view.
		List<DocumentViewsTable> allProcessesViewInBase = DocumentViewsMethods.getAllDocumentViews().stream().filter(dv -> StringUtils.isNotBlank(dv.getProc_def_id())).collect(Collectors.toList());
		List<ProcessField> allProcessesFieldsInBase = processFieldService.getAll();
		// Used only to check that a DTO's process already exists, with the same false argument the
		// export uses.
		List<ProcessType> processTypes = processService.getAllProcessTypes(false);

		// DTOs whose metadata is not marked selected are ignored entirely; toList() returns an
		// unmodifiable list.
		List<ConfigurationDtoProcess> selectedProcesses = processesDto.stream().filter(process -> process.getMetadata().isSelected()).toList();

		for (ConfigurationDtoProcess processDto : selectedProcesses) {

			// Example: if the system has types P1 and P2, a selected DTO for P3 matches neither
			// and is skipped by the continue below.
			boolean processExistsInSystem = processTypes.stream().anyMatch(processType ->  processType.getProcessDefId().equals(processDto.getProcessDefId()));

			if(!processExistsInSystem){
				continue;
			}

			// Notifications are imported first and rights, fields and header fields last; each
			// importer gets isOverrideMode unchanged, and the settings, rights and header field
			// importers get no current-row list from here.
			importProcessNotifications.importConfiguration(processDto, allProcessesNotificationsInBase, allProcessesNotificationsProcActInBase, allProcessesNotificationsRecipientsInBase, importAudit, isOverrideMode);
			importProcessTemplates.importConfiguration(processDto, allProcessesTemplatesInBase, importAudit, isOverrideMode);
			importProcessSettings.importConfiguration(processDto, importAudit, isOverrideMode);
			importProcessDocumentViews.importConfiguration(processDto, allProcessesViewInBase, importedDocClasses, importedUsers, importAudit, isOverrideMode);
			importReplacements.importConfiguration(processDto, allProcessesReplacementsInBase, importAudit, isOverrideMode);
			importDocClasses.importConfiguration(processDto, importedDocClasses, isOverrideMode);
			importRights.importConfiguration(processDto, importAudit, isOverrideMode);
			importProcessFields.importConfiguration(processDto, allProcessesFieldsInBase, importAudit, isOverrideMode);
			importProcessHeaderFields.importConfiguration(processDto, importAudit, isOverrideMode);
		}
	}

}

/*
 * Assembles the export of every workflow process definition. exportConfiguration first loads each
 * kind of process-related data once: options, document templates, document classes, notifications
 * with their activities and recipients, replacements, fields and header fields. Then, for each
 * process type, it hands these full lists and the process definition id to the helper exporters,
 * which filter by that id and convert. Rights and document views come from the caller rather than
 * being loaded here. The finished DTOs are sorted by display value, case-sensitively.
 */
package com.valdador.pwfl.configuration.exports.workflow.process;

import com.google.common.collect.Lists;
import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.database.authorization.Right;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.administration.processField.ProcessFieldService;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderField;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.configuration.converters.right.ConfigurationDtoRightConverter;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoProcessNotificationActivityConverter;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoProcessNotificationConverter;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoProcessNotificationRecipientConverter;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotification;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationActivity;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessNotificationRecipient;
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
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationExportProcess {
	
	@Autowired private ProcessService processService;
	@Autowired private DocumentTemplateService documentTemplateService;
	@Autowired private ProcessDataService processDataService;
	/**
	 * Per-section exporters. Each receives the whole preloaded list and keeps only the rows of one
	 * process definition id.
	 */
	@Autowired private ConfigurationExportProcessNotifications exportNotifications;
	@Autowired private ConfigurationExportProcessDocumentTemplates exportTemplates;
	@Autowired private ConfigurationExportProcessDocumentViews exportViews;
	@Autowired private ConfigurationExportProcessSettings exportSettings;
	@Autowired private ConfigurationExportProcessReplacements exportReplacements;
	@Autowired private ConfigurationExportProcessFields exportFields;
	@Autowired private ConfigurationExportProcessHeaderFields exportHeaderFields;
	@Autowired private ProcessDocumentClassDao procDefDocClassDao;
	@Autowired private ReplacementService replacementService;
	@Autowired private NotificationDefService notificationDefService;
	@Autowired private ProcessFieldService processFieldService;
	@Autowired private ProcessHeaderFieldService processHeaderFieldService;

	/**
	 * When called through the Spring bean, all loads and per-process conversions run inside a
	 * single managed transaction.
	 */
	@Transactional
	public List<ConfigurationDtoProcess> exportConfiguration(List<Right> allRights, List<DocumentViewsTable> docViewsAssignToProcesses) {
		List<ConfigurationDtoProcess> processesDto = Lists.newArrayList();
		
		// Every table is read here, before the loop, so each is read once rather than once per
		// process. With N processes, the helpers then scan these lists N times in memory.
		List<ProcessType> processes = processService.getAllProcessTypes(false);
		List<ProcessData> allProcessesOptions =  processDataService.getAll();
		List<DocumentTemplateTable> allProcessesTemplates = documentTemplateService.getAll();
		List<ProcessDocumentClass> allProcessesDocClasses = procDefDocClassDao.getAll();
		// Notification rows are converted to DTOs once. The notification exporter later changes
		// these same DTO objects for each process, so they are shared across loop iterations.
		List<ConfigurationDtoProcessNotification> allProcessesNotifications = ConfigurationDtoProcessNotificationConverter.convertToDto(notificationDefService.getAllNotificationDefs());
		List<ConfigurationDtoProcessNotificationActivity> allProcessesNotificationsProcAct = ConfigurationDtoProcessNotificationActivityConverter.convertToDto(notificationDefService.getAllProcessesNotificationActivities());
		List<ConfigurationDtoProcessNotificationRecipient> allProcessesNotificationsRecipients = ConfigurationDtoProcessNotificationRecipientConverter.convertToDto(notificationDefService.getAllProcessesNotificationsRecipients());
		List<Replacement> allProcessesReplacements = replacementService.getAll();
		List<ProcessField> allProcessesFields = processFieldService.getAll();
		List<ProcessHeaderField> allProcessesHeaderFields = processHeaderFieldService.getAll();
		
		for( ProcessType process : processes ) {
			// The DTO is keyed by the process definition id, which is also the key every helper
			// filters on.
			ConfigurationDtoProcess dto = new ConfigurationDtoProcess(process.getProcessDefId());
			
			dto.getNotifications().setList(exportNotifications.exportConfiguration(process.getProcessDefId(),
					allProcessesNotifications, allProcessesNotificationsProcAct, allProcessesNotificationsRecipients));
			dto.getTemplates().setList(exportTemplates.exportConfiguration(process.getProcessDefId(), allProcessesTemplates));
			// Document views are taken from the caller's list, not loaded from a service here.
			dto.getDocumentViews().setList(exportViews.exportConfiguration(process.getProcessDefId(), docViewsAssignToProcesses));
			dto.getSettings().setList(exportSettings.exportConfiguration(process.getProcessDefId(), allProcessesOptions));
			dto.getDocClasses().setList(getDocClassesForProcess(allProcessesDocClasses, process.getProcessDefId()));
			dto.getReplacements().setList(exportReplacements.exportConfiguration(process.getProcessDefId(), allProcessesReplacements));
			// Rights are chosen from the caller's full list by
			// ConfigurationDtoRight.levelContainsProcess, which tests each right's level against
			// this process.
			dto.getRights().setList(getProcessRights(process.getProcessDefId(), allRights));
			dto.getFields().setList(exportFields.exportConfiguration(process.getProcessDefId(), allProcessesFields));
			dto.getHeaderFields().setList(exportHeaderFields.exportConfiguration(process.getProcessDefId(), allProcessesHeaderFields));
			
			processesDto.add(dto);
		}
		
		// The display value is a String sorted in natural, case-sensitive order, so "Zeta" comes
		// before "alpha". Views, by contrast, are sorted ignoring case.
		return processesDto.stream()
				.sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
				.collect(Collectors.toList());
	}
	
	/**
	 * Returns the names of the document classes linked to the process, in the order the DAO gave
	 * them. Duplicate link rows would give duplicate names.
	 */
	private List<String> getDocClassesForProcess(List<ProcessDocumentClass> allProcessesDocClasses, String processDefId) {
		return allProcessesDocClasses.stream()
				.filter(pdc -> pdc.getProcessDefId().equals(processDefId))
				.map(pdc -> pdc.getDocclass().getName())
				.collect(Collectors.toList());
	}
	
	/**
	 * The processName parameter receives the process definition id. Only rights whose level
	 * matches it are converted.
	 */
	private List<ConfigurationDtoRight> getProcessRights(String processName, List<Right> allRights) {
		List<Right> dcRights = allRights.stream()
				.filter(r-> ConfigurationDtoRight.levelContainsProcess(r.getLevel(), processName))
				.collect(Collectors.toList());
		
		return ConfigurationDtoRightConverter.convertToDto(dcRights);
	}
}

/*
 * Lists the activities of one XPDL workflow process definition as DTOs, each with its id, raw
 * name, locale-translated name and translated description. The package is looked up by definition
 * id from the shared XpdlPackageManager instance, then the process and its activities are read
 * from that package.
 */
package com.valdador.pwfl.administration.processActivities;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;

import java.util.List;
import java.util.stream.Collectors;

import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ProcessActivitiesService {

	public List<ProcessActivityDto> getProcessActivities(String processDefId) {
		
		// Translations follow the locale Spring holds for the current thread.
		I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
		WorkflowProcess workflowProcess = processPackage.getWorkflowProcess(processDefId);
		List<Activity> activities = workflowProcess.getActivities().toElements();
		
		return activities.stream()
				.map(activity -> {
					// The name and description keys are built from the same package, process and
					// activity ids and differ only in getKey versus getKeyDesc.
					String nameTranslationKey = XpdlKey.forPackage(processPackage.getId())
							  .forProcess(processDefId)
							  .forActivity(activity.getId())
							  .getKey();
					
					String descriptionTranslationKey = XpdlKey.forPackage(processPackage.getId())
							  .forProcess(processDefId)
							  .forActivity(activity.getId())
							  .getKeyDesc();
					
					return ProcessActivityDto.builder()
						.activityId(activity.getId())
						.activityName(activity.getName())
						.activityTranslatedName(xpdl.getStringWithDefault(nameTranslationKey, activity.getName()))
						.activityDescription(xpdl.getStringSilent(descriptionTranslationKey))
						.build();
				})
				.collect(Collectors.toList());		
	}
}

/*
 * Validates notification definitions and passes them to the repository inside Spring-managed
 * transactions, so the deletes and inserts of each public call run in one transaction. A lookup by
 * id that finds nothing becomes a ServiceException with a localized message. Activity options are
 * read from the process's XPDL workflow definition and labelled in the current locale. Validation
 * stops at the first failing field and reports only that one.
 */
package com.valdador.pwfl.administration.processNotifications;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.processNotifications.support.ProcessDefinitionPackageResolver;
import com.valdador.pwfl.administration.processNotifications.support.ProcessEmailNotificationActivityOption;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
@Transactional
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ProcessEmailNotificationServiceImpl implements ProcessEmailNotificationService {

    /**
     * Recipient types whose value may be blank. Membership is an exact, case-sensitive match, so
     * every other type needs a non-blank value.
     */
    private static final Set<String> RECIPIENT_TYPES_WITHOUT_VALUE = Set.of(
            "participant",
            "allparticipants",
            "participanthigherposition");

    private final ProcessEmailNotificationRepository processEmailNotificationRepository;
    private final ProcessDefinitionPackageResolver processDefinitionPackageResolver;

    @Override
    public List<ProcessEmailNotification> getNotificationDefs(String processDefId) {
        return processEmailNotificationRepository.findByProcessDefId(processDefId);
    }

    @Override
    public ProcessEmailNotification getNotificationDef(Long notificationDefId) {
        // The id is passed as the message argument, so the error names the missing definition.
        return processEmailNotificationRepository.findById(notificationDefId)
                .orElseThrow(() -> new ServiceException(MessageHelper.getMessage("Powiadomienie_email_nie_istnieje", new Object[]{notificationDefId})));
    }

    @Override
    public ProcessEmailNotification save(ProcessEmailNotification notification) {
        // Validation runs before any repository call, so an invalid notification changes nothing.
        validateNotification(notification);
        return processEmailNotificationRepository.save(notification);
    }

    @Override
    public void delete(Long notificationDefId) {
        // There is no existence check here: deleting an unknown id succeeds silently, unlike
        // getNotificationDef.
        processEmailNotificationRepository.delete(notificationDefId);
    }

    @Override
    public List<ProcessEmailNotificationActivityOption> getActivityOptions(String processDefId, String processPackageId) {
        // The resolved package may still not contain the process. In that case the lookup below
        // falls back to a search by process id alone.
        String resolvedPackageId = processDefinitionPackageResolver.resolve(processDefId, processPackageId);
        WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId, resolvedPackageId);
        if (workflowProcess == null) {
            workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);
            if (workflowProcess != null) {
                // The fallback adopts the found process's own package id, because the translation
                // keys below are built from the package id and must match the package that holds
                // the process.
                resolvedPackageId = workflowProcess.getPackage().getId();
            }
        }
        // An unknown process yields an empty option list rather than an error.
        if (workflowProcess == null) {
            return List.of();
        }

        I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
        Activities activities = workflowProcess.getActivities();
        List<ProcessEmailNotificationActivityOption> activityOptions = new ArrayList<>();
        // Every activity of the process is listed in its stored order, with no filtering by
        // activity type.
        for (int i = 0; i < activities.size(); i++) {
            Activity activity = (Activity) activities.get(i);
            // Labels come from a key built from the package, process and activity ids and are
            // looked up in the request locale. The stored activityDefId stays the raw XPDL id.
            String key = XpdlKey.forPackage(resolvedPackageId)
                    .forProcess(processDefId)
                    .forActivity(activity.getId())
                    .getKey();
            activityOptions.add(ProcessEmailNotificationActivityOption.builder()
                    .activityDefId(activity.getId())
                    .activityName(xpdl.getString(key))
                    .build());
        }
        return activityOptions;
    }

    private void validateNotification(ProcessEmailNotification notification) {
        // A missing process id is not a field the user can fill in, so it raises a generic error
        // message rather than a required-field prompt.
        if (StringUtils.isBlank(notification.getProcessDefId())) {
            throw new ServiceException(MessageHelper.getMessage("Nieznany_blad"));
        }
        requireNotBlank(notification.getName(), "Nazwa");
        requireNotBlank(notification.getSubject(), "Temat");
        requireNotBlank(notification.getTemplatePath(), "Sciezka_szablonu");
        requireNotBlank(notification.getConditionType(), "Typ_warunku_wyslania");
        // The delay is optional, but when present it must be digits only per
        // StringUtils.isNumeric: "15" and "007" pass, while "-1", "1.5" and " 5" fail.
        if (StringUtils.isNotBlank(notification.getConditionValue()) && !StringUtils.isNumeric(notification.getConditionValue())) {
            throwRequiredField("Opoznienie_powiadomienia");
        }
        // Null and empty lists are both rejected, so the loop below always has a list to iterate.
        if (CollectionUtils.isEmpty(notification.getRecipientList())) {
            throwRequiredField("Odbiorcy");
        }
        for (ProcessEmailNotificationRecipient recipient : notification.getRecipientList()) {
            validateRecipient(recipient);
        }
    }

    private void validateRecipient(ProcessEmailNotificationRecipient recipient) {
        requireNotBlank(recipient.getRecipientType(), "Typ_odbiorcy");
        // For example, a "participant" recipient with a blank value passes, while a blank value
        // for any type outside the set fails.
        if (StringUtils.isBlank(recipient.getRecipientVal()) && !RECIPIENT_TYPES_WITHOUT_VALUE.contains(recipient.getRecipientType())) {
            throwRequiredField("Odbiorca");
        }
    }

    private void requireNotBlank(String value, String messageKey) {
        if (StringUtils.isBlank(value)) {
            throwRequiredField(messageKey);
        }
    }

    private void throwRequiredField(String messageKey) {
        // The message is the localized prompt, then " : ", then the localized label for the field
        // key.
        throw new ServiceException(MessageHelper.getMessage("Prosze_uzupelnic_nastepujace_pole")
                + " : "
                + MessageHelper.getMessage(messageKey));
    }
}

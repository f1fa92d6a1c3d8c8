/*
 * Starts a workflow process from a process-button field on an application object instance. start
 * first checks that the object belongs to the application, that the instance belongs to both, and
 * that the field is a process button of that object with a process definition set. It then checks
 * the user's right to create that process. Next it gathers the object's mappable field values, the
 * process's known variable ids, the user name and the current time into a mapping context, and
 * builds the process variables from the button's mappings. Finally it creates and auto-starts the
 * process in its resolved package and reports the new process, its activity and the button's
 * after-create action.
 */
package com.valdador.pwfl.applications.appinstance.service;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.applications.appfield.ApplicationFieldConfig;
import com.valdador.pwfl.applications.appfield.ProcessButtonVariableMapping;
import com.valdador.pwfl.applications.appfield.dao.ApplicationFieldDefinitionDao;
import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldDefinition;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appfield.service.ProcessButtonMappingContext;
import com.valdador.pwfl.applications.appfield.service.ProcessButtonVariableMapBuilder;
import com.valdador.pwfl.applications.appfield.typehandler.ApplicationFieldTypeHandlerRegistry;
import com.valdador.pwfl.applications.appinstance.dao.ApplicationObjectInstanceDao;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationProcessButtonStartResultDto;
import com.valdador.pwfl.applications.appinstance.entity.ApplicationFieldValue;
import com.valdador.pwfl.applications.appinstance.entity.ApplicationObjectInstance;
import com.valdador.pwfl.applications.appinstance.exception.ApplicationProcessButtonAccessDeniedException;
import com.valdador.pwfl.applications.appobject.dao.ApplicationObjectAssignDao;
import com.valdador.pwfl.applications.appobject.entity.ApplicationObjectAssign;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.process.variables.ProcessVariableService;
import com.valdador.pwfl.security.rights.ProcessRightService;
import com.valdador.pwfl.util.exception.NotFoundException;
import com.valdador.pwfl.util.exception.ValidationException;
import com.valdador.pwfl.web.search.model.SearchFormVariableDefinitionDto;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.time.Instant;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ApplicationProcessButtonServiceImpl implements ApplicationProcessButtonService {

    /**
     * Only these field types can feed process variables; their ids make up the known-field set,
     * and only their stored values are read.
     */
    private static final Set<FieldType> MAPPABLE_FIELD_TYPES = EnumSet.of(
        FieldType.TEXT,
        FieldType.TEXTAREA,
        FieldType.RICHTEXT,
        FieldType.SELECT,
        FieldType.BOOLEAN,
        FieldType.DATE,
        FieldType.DATETIME);

    private final ApplicationObjectInstanceDao instanceDao;
    private final ApplicationObjectAssignDao applicationObjectAssignDao;
    private final ApplicationFieldDefinitionDao fieldDefinitionDao;
    private final ProcessRightService processRightService;
    private final ProcessService processService;
    private final ProcessVariableService processVariableService;
    private final MessageHelperBean messageHelper;
    private final ApplicationFieldTypeHandlerRegistry fieldTypeHandlerRegistry;

    @Override
    @Transactional
    public ApplicationProcessButtonStartResultDto start(
        Long applicationId,
        Long appObjectId,
        Long instanceId,
        Long fieldDefinitionId,
        String userName) {
        // The checks run from the broadest scope down, so an object outside the application is
        // reported as not found before the instance or the button is looked up.
        requireAppObjectAssignedToApplication(applicationId, appObjectId);
        ApplicationObjectInstance instance = requireInstanceInScope(applicationId, appObjectId, instanceId);
        ApplicationFieldDefinition buttonField = requireProcessButton(appObjectId, fieldDefinitionId);
        String processDefId = ApplicationFieldConfig.readProcessDefId(buttonField.getConfig());
        if (StringUtils.isBlank(processDefId)) {
            throw validationException("Process_button_process_definition_required");
        }
        // The right is checked before any field values or process variables are read, so a user
        // without it gets the access-denied exception and nothing is built.
        if (!processRightService.hasRightsToCreateProcess(userName, processDefId)) {
            throw new ApplicationProcessButtonAccessDeniedException(
                messageHelper.getMessage("Process_button_no_create_right"));
        }

        List<ApplicationFieldDefinition> fieldDefinitions = fieldDefinitionDao.findByAppObjectId(appObjectId);
        // The timestamp is taken once here, so every mapping that reads the current time in one
        // call sees the same instant.
        ProcessButtonMappingContext mappingContext = ProcessButtonMappingContext.builder()
            .knownFieldIds(extractKnownFieldIds(fieldDefinitions))
            .knownProcessVariableIds(extractKnownProcessVariableIds(processDefId))
            .fieldValuesByDefinitionId(extractValuesByDefinitionId(instance, fieldDefinitions))
            .currentUserName(userName)
            .currentDateTime(Instant.now())
            .build();
        // The button's configured mappings are turned into the variable map; a failing mapping
        // surfaces as a ValidationException, localized where its key allows.
        Map<String, Object> variables = buildVariableMap(
            ApplicationFieldConfig.readVariableMappings(buttonField.getConfig()),
            mappingContext);

        ProcessBuilderDefinition processDefinition = new ProcessBuilderDefinition();
        processDefinition.setProcessDefId(processDefId);
        // The package lookup can throw a validation error, and it runs before any process is
        // created.
        processDefinition.setPackageId(resolvePackageId(processDefId));
        processDefinition.setCreator(userName);
        processDefinition.setVariables(variables);
        // The process is started as soon as it is created; the activity id and open-activity flag
        // from the result are passed on unchanged.
        processDefinition.setAutoStart(true);

        // Creates the process with the requesting user as its creator.
        CreateProcessResult processResult = processService.createProcessWithResult(processDefinition);
        return ApplicationProcessButtonStartResultDto.builder()
            .processId(processResult.getProcessId())
            .activityId(processResult.getActivityId())
            .hasOpenActivity(processResult.isHasOpenActivity())
            .afterCreateAction(ApplicationFieldConfig.readAfterCreateAction(buttonField.getConfig()))
            .build();
    }

    /**
     * Finds the XPDL package that declares the process definition through the shared package
     * manager; a missing package or one with a blank id gives a localized validation error.
     */
    String resolvePackageId(String processDefId) {
        org.enhydra.shark.xpdl.elements.Package processPackage =
            XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
        if (processPackage != null && !StringUtils.isBlank(processPackage.getId())) {
            return processPackage.getId();
        }
        throw validationException("Process_button_process_package_not_found");
    }

    private void requireAppObjectAssignedToApplication(Long applicationId, Long appObjectId) {
        ApplicationObjectAssign.ApplicationObjectAssignId assignmentId =
            new ApplicationObjectAssign.ApplicationObjectAssignId(applicationId, appObjectId);
        // The assignment is looked up by its composite key of application id and object id.
        if (applicationObjectAssignDao.get(assignmentId) == null) {
            throw new NotFoundException(
                messageHelper.getMessage("Nie_znaleziono_obiektu_o_id", new Object[]{appObjectId}));
        }
    }

    private ApplicationObjectInstance requireInstanceInScope(
        Long applicationId, Long appObjectId, Long instanceId) {
        ApplicationObjectInstance instance = instanceDao.get(instanceId);
        // The instance must exist and point to both the given application and the given object;
        // any mismatch is reported as not found, just like a missing id, so an instance id from
        // another application is rejected.
        if (instance == null || instance.getApplication() == null || instance.getAppObject() == null
            || !Objects.equals(applicationId, instance.getApplication().getId())
            || !Objects.equals(appObjectId, instance.getAppObject().getId())) {
            throw new NotFoundException(
                messageHelper.getMessage("Nie_znaleziono_instancji_o_id", new Object[]{instanceId}));
        }
        return instance;
    }

    private ApplicationFieldDefinition requireProcessButton(Long appObjectId, Long fieldDefinitionId) {
        ApplicationFieldDefinition fieldDefinition = fieldDefinitionDao.get(fieldDefinitionId);
        // A missing field, a field of another object and a field of another type all give the same
        // invalid-field error.
        if (fieldDefinition == null || fieldDefinition.getAppObject() == null
            || !Objects.equals(appObjectId, fieldDefinition.getAppObject().getId())
            || fieldDefinition.getFieldType() != FieldType.PROCESS_BUTTON) {
            throw validationException("Process_button_invalid_field");
        }
        return fieldDefinition;
    }

    /**
     * Fields of other types, or with a null type, are left out, so their ids are absent from the
     * set.
     */
    private Set<Long> extractKnownFieldIds(List<ApplicationFieldDefinition> fieldDefinitions) {
        Set<Long> fieldIds = new HashSet<>();
        for (ApplicationFieldDefinition fieldDefinition : fieldDefinitions) {
            if (isMappableFieldType(fieldDefinition.getFieldType())) {
                fieldIds.add(fieldDefinition.getId());
            }
        }
        return fieldIds;
    }

    private Set<String> extractKnownProcessVariableIds(String processDefId) {
        List<SearchFormVariableDefinitionDto> variables =
            processVariableService.getVariablesForProcessDefinition(processDefId);
        // A null or empty variable list gives an empty set; blank ids are dropped as well.
        if (variables == null || variables.isEmpty()) {
            return Set.of();
        }
        return variables.stream()
            .map(SearchFormVariableDefinitionDto::getId)
            .filter(StringUtils::isNotBlank)
            .collect(Collectors.toUnmodifiableSet());
    }

    private static boolean isMappableFieldType(FieldType fieldType) {
        return fieldType != null && MAPPABLE_FIELD_TYPES.contains(fieldType);
    }

    private Map<Long, Object> extractValuesByDefinitionId(
        ApplicationObjectInstance instance, List<ApplicationFieldDefinition> fieldDefinitions) {
        // Only values of this object's mappable fields are kept, keyed by field definition id.
        Set<Long> objectFieldIds = extractKnownFieldIds(fieldDefinitions);
        Map<Long, Object> values = new HashMap<>();
        for (ApplicationFieldValue fieldValue : instance.getFieldValues()) {
            ApplicationFieldDefinition fieldDefinition = fieldValue.getFieldDefinition();
            if (fieldDefinition != null && objectFieldIds.contains(fieldDefinition.getId())) {
                // A field type with no registered handler is skipped, so its id is absent from the
                // map; if one definition has several values, the last one read wins.
                fieldTypeHandlerRegistry.find(fieldDefinition.getFieldType())
                    .ifPresent(handler -> values.put(fieldDefinition.getId(), handler.read(fieldValue)));
            }
        }
        return values;
    }

    private Map<String, Object> buildVariableMap(
        List<ProcessButtonVariableMapping> mappings, ProcessButtonMappingContext mappingContext) {
        try {
            return ProcessButtonVariableMapBuilder.build(mappings, mappingContext);
        } catch (ValidationException ex) {
            throw localizeBuilderValidationException(ex);
        }
    }

    /**
     * The builder puts a message key into the exception message. Keys starting with
     * "Process_button_" are replaced by a new exception carrying the localized text, and any other
     * exception is returned unchanged.
     */
    private ValidationException localizeBuilderValidationException(ValidationException ex) {
        String messageKey = ex.getMessage();
        if (messageKey != null && messageKey.startsWith("Process_button_")) {
            return validationException(messageKey);
        }
        return ex;
    }

    /**
     * Resolves the key through the message helper and uses the resolved text as the exception
     * message.
     */
    private ValidationException validationException(String messageKey) {
        return new ValidationException(messageHelper.getMessage(messageKey));
    }
}

/*
 * Runs the custom validators declared for an activity and collects their errors for one form
 * action. validate fills in whatever the ValidationMetadata lacks, reading extended attributes
 * from Shark and variables from the activity context. processCustomValidation then binds a
 * ValidationContext for the run, reads the validator declarations, numbers them per action with
 * indexValidators and evaluates each one not yet confirmed. Errors from reading or evaluating
 * validators come back as a generic message in the result, while failures in gathering the inputs
 * propagate to the caller.
 */
package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.validator.declaration.IndexedValidatorDeclaration;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorDeclaration;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorReader;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Slf4j
@Service
public class ValidationErrorsResolverImpl implements ValidationErrorsResolver {

    @Autowired
    private ValidatorReader validatorReader;
    @Autowired
    private ValidatorEvaluator validatorEvaluator;
    @Autowired
    private VariableFactory variableFactory;

    @Override
    @SneakyThrows
    public ValidationErrors validate(SharkTransaction sharkTransaction, ValidationMetadata validationInfo) {
        // The three ids are required, and a null fails with IllegalArgumentException before any
        // Shark lookup. An empty action name passes this check and is turned into null later.
        String processId = validationInfo.getProcessId();
        String activityId = validationInfo.getActivityId();
        String actionName = validationInfo.getActionName();
        Assert.notNull(processId, "Process id cannot be null");
        Assert.notNull(activityId, "Activity id cannot be null");
        Assert.notNull(actionName, "Action name cannot be null");

        String[][] processExtAttrs = validationInfo.getProcessExtAttrs();
        if (processExtAttrs == null) {
            // If the process attributes cannot be read, the failure is rethrown to the caller.
            processExtAttrs = buildProcessExtendedAttributes(sharkTransaction, processId);
        }

        String[][] activityExtAttrs = validationInfo.getActivityExtAttrs();
        if (activityExtAttrs == null) {
            // As with the process attributes, a failure here is not caught; SneakyThrows rethrows
            // it to the caller.
            activityExtAttrs = buildActivityExtendedAttributes(sharkTransaction, processId, activityId);
        }

        // Variables supplied in the metadata skip both the context lookup and variable creation.
        Map<String, Variable> resolvedVariables = validationInfo.getResolvedVariables();
        if (resolvedVariables == null) {
            resolvedVariables = getResolvedVariables(validationInfo, processId, activityId);
        }

        Set<String> confirmedValidators = validationInfo.getConfirmedValidators();
        // With no set given, nothing counts as confirmed and every declared validator runs.
        if (confirmedValidators == null) {
            confirmedValidators = new HashSet<>();
        }

        return processCustomValidation(
                processId,
                activityId,
                processExtAttrs,
                activityExtAttrs,
                resolvedVariables,
                actionName,
                confirmedValidators
        );
    }

    /**
     * Uses the context carried in the metadata when there is one, and otherwise fetches it from
     * the activity service. Immutable variables are then built from that context.
     */
    private Map<String, Variable> getResolvedVariables(ValidationMetadata validationInfo, String processId, String activityId) {
        Map<String, Object> context = validationInfo.getActivityContext();
        if (context == null) {
            context = ServiceFactory.getActivityService().getActivityContext(processId, activityId);
        }
        return resolveVariables(processId, activityId, context);
    }

    private String[][] buildActivityExtendedAttributes(SharkTransaction sharkTransaction, String processId, String activityId) throws BaseException {
        AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
        return adminMisc.getActivitiesExtendedAttributeNameValuePairs(sharkTransaction, processId, activityId);
    }

    private String[][] buildProcessExtendedAttributes(SharkTransaction sharkTransaction, String processId) {
        try {
            AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
            return adminMisc.getProcessExtendedAttributeNameValuePairs(sharkTransaction, processId);
        } catch (BaseException e) {
            // Unlike the activity lookup, this one wraps BaseException, adding the process id to
            // the message.
            throw new IllegalStateException("Cannot read process extended attributes for process " + processId, e);
        }
    }

    private Map<String, Variable> resolveVariables(String processDefId, String activityDefId, Map<String, Object> context) {
        return variableFactory.createImmutableVariables(processDefId, activityDefId, context, true);
    }

    private ValidationErrors processCustomValidation(
            String processId,
            String activityId,
            String[][] processExtAttrs,
            String[][] activityExtAttrs,
            Map<String, Variable> resolvedVariables,
            String actionName,
            Set<String> confirmedValidators) {
        // A blank name such as "  " is stored as null in the context.
        actionName = StringUtils.isBlank(actionName) ? null : actionName;
        // The context is activated before any validator runs so that validators can add to its
        // ValidationErrors. The finally block deactivates it on every path.
        ValidationContext context = ValidationContext.activate(processId, activityId, actionName, new ValidationErrors());
        try {
            try {
                ActivityContextMap activityContextMap = new ActivityContextMap(processId, activityId, resolvedVariables);
                List<ValidatorDeclaration> validators = validatorReader.readFromExtendedAttributes(activityExtAttrs, processExtAttrs);
                for (IndexedValidatorDeclaration indexedValidator : indexValidators(validators)) {
                    // A validator whose id is in the confirmed set is not evaluated in this call.
                    if (!confirmedValidators.contains(indexedValidator.validatorDeclaration().getId())) {
                        validatorEvaluator.call(indexedValidator, activityContextMap);
                    }
                }
            } catch (Exception exception) {
                // Any exception from reading declarations or from a validator stops the remaining
                // validators. It is logged and replaced by one localized generic message, so the
                // caller still receives an error list.
                log.error(exception.getMessage(), exception);
                context.getValidationErrors().add(MessageHelper.getMessage("Wystapil_blad_walidacji_formularza"));
            }
            // Read inside the try, so the errors are taken before the context is deactivated.
            return context.getValidationErrors();
        } finally {
            ValidationContext.deactivate();
        }
    }

    /**
     * Indexes validators list. Does this by grouping validators by action and then assigning index in each group,
     * starting from 1. The result is sorted by action first and then by index.
     *
     * @param validators validators list to index
     * @return validators list with indexes
     */
    private List<IndexedValidatorDeclaration> indexValidators(List<ValidatorDeclaration> validators) {
        // groupingBy keeps each group's list in input order, so a validator's index is its
        // position among the validators with the same action. For example, declarations A and C
        // with action x and B with action y get indexes 1, 2 and 1, and sort to A, C, B when x
        // orders before y. A null action makes groupingBy throw NullPointerException. The list
        // returned by toList is unmodifiable.
        return validators.stream()
                .collect(Collectors.groupingBy(ValidatorDeclaration::getAction))
                .values().stream()
                .flatMap(groupList -> IntStream.range(0, groupList.size())
                        .mapToObj(i -> new IndexedValidatorDeclaration(groupList.get(i), i + 1)))
                .sorted(Comparator.comparing(
                        (IndexedValidatorDeclaration indexedValidatorDeclaration) -> indexedValidatorDeclaration.validatorDeclaration().getAction())
                        .thenComparing(IndexedValidatorDeclaration::index))
                .toList();
    }
}

/*
 * Turns raw user-activity query rows into UserActivity objects, and turns those or finished
 * activities into UserActivityDto objects for display and export. toUserActivity parses the
 * delimited delegate and assignee strings into assignees with their substitutions. The two
 * toUserActivityDto overloads resolve assignee names and avatar data, load the activity's
 * configured process fields inside a transaction, and format each field value. In simulation mode,
 * process fields come back empty and assignees get a fixed name. formatProcessFields and
 * formatAssignees then flatten the DTO lists into single strings for export.
 */
package com.valdador.pwfl.workflow.activity.util;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.processField.ProcessField;
import com.valdador.pwfl.administration.processField.ProcessFieldService;
import com.valdador.pwfl.administration.user.UserAvatarService;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.Exceptions;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.FinishedUserActivity;
import com.valdador.pwfl.workflow.activity.UserActivity;
import com.valdador.pwfl.workflow.activity.UserActivityAssignee;
import com.valdador.pwfl.workflow.activity.UserActivitySubstitution;
import com.valdador.pwfl.workflow.activity.internal.UserActivityQueryResult;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityAssigneeDto;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityDto;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityProcessFieldDto;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivityStatus;
import com.valdador.pwfl.workflow.activity.internal.dto.UserActivitySubstitutionDto;
import com.valdador.pwfl.workflow.assignment.TransferType;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.valdador.pwfl.workflow.summary.pdf.PdfGenerationVariableFormatter;
import com.valdador.pwfl.workflow.variable.ExtendedVariableTypeResolver;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;
import com.valdador.pwfl.workflow.variable.format.DisplayValueBuilder;
import com.valdador.pwfl.workflow.variable.type.VariableType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class UserActivityMapper {

    /**
     * Optional bean. When it is absent, the lookup in toUserActivityAssigneeDto and
     * toUserActivitySubstitutionDto throws, and the catch there falls back to the user id as the
     * full name.
     */
    @Autowired(required = false)
    private UserInfoCache userInfoCache;
    @Autowired(required = false)
    private UserAvatarService userAvatarService;
    /**
     * Its get(processId) result is copied into every DTO as processKey.
     */
    @Autowired
    private ShaKey processKey;
    /**
     * Optional bean, used only in getProcessFields to read the activity context.
     */
    @Autowired(required = false)
    private ActivityService activityService;
    /**
     * Optional bean, used only in getProcessFields to list the fields configured for an activity
     * definition.
     */
    @Autowired(required = false)
    private ProcessFieldService processFieldService;
    @Autowired
    private VariableFactory variableFactory;
    @Autowired
    private DisplayValueBuilder buildDisplayValue;
    @Autowired
    private PdfGenerationVariableFormatter pdfGenerationVariableFormatter;
    @Autowired
    private ExtendedVariableTypeResolver extendedVariableTypeResolver;
    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * Builds the domain object from one query row. Both the assignees string and the activity date
     * must be non-null, because they are split and unboxed without checks.
     */
    public UserActivity toUserActivity(UserActivityQueryResult userActivityQueryResult) {
        // The deadline counts as exceeded only when its value, taken as a float, lies strictly
        // between 0 and 4E12. For example, 1000 gives true, while 0, a negative value or 5E12
        // gives false, and a null deadline leaves it false.
        boolean deadlineExceeded = false;
        if (userActivityQueryResult.getDeadline() != null) {
            float deadlineTime = userActivityQueryResult.getDeadline().floatValue();
            deadlineExceeded = (deadlineTime > 0.0f) && (deadlineTime < 4E12);
        }

        // delegates: entries separated by ';', each entry "userId,delegatedUserId,transferType"
        final List<UserActivityDelegation> userActivityDelegations;
        // For example, "u1,u2,T;u3,u2,T" yields two delegations, both naming u2 as the delegated
        // user. An entry with fewer than three comma-separated parts makes the
        // UserActivityDelegation constructor throw.
        if (userActivityQueryResult.getDelegates() != null) {
            userActivityDelegations = Arrays.asList(userActivityQueryResult.getDelegates().split(";"))
                    .stream()
                    .map(commaSeperatedDelegates -> new UserActivityDelegation(Arrays.asList(commaSeperatedDelegates.split(","))))
                    .collect(Collectors.toList());
        } else {
            userActivityDelegations = new ArrayList<>();
        }

        // Each comma-separated assignee gets one substitution for every delegation whose
        // delegatedUserId equals it, so with the example above assignee u2 gets substitutions from
        // u1 and u3. Matching is exact string equality, so surrounding spaces prevent a match.
        final List<UserActivityAssignee> userActivityAssignees = Arrays.asList(userActivityQueryResult.getAssignees().split(","))
                        .stream()
                        .map(assignee -> {
                            final List<UserActivitySubstitution> substitutions = userActivityDelegations.stream()
                                    .filter(userActivityDelegation -> userActivityDelegation.getDelegatedUserId().equals(assignee))
                                    .map(userActivityDelegation -> {
                                        // The transfer type is upper-cased before the enum lookup.
                                        // An unknown name falls back to null rather than failing
                                        // the whole row, and formatAssignees skips the short name
                                        // in that case.
                                        final TransferType transferType = Exceptions.silent(() -> TransferType.valueOf(userActivityDelegation.getTransferType().toUpperCase()), () -> null);
                                        return new UserActivitySubstitution(userActivityDelegation.getUserId(), transferType);
                                    })
                                    .collect(Collectors.toList());
                            return new UserActivityAssignee(assignee, substitutions);
                        })
                        .collect(Collectors.toList());

        // The activity date is read as epoch milliseconds.
        return UserActivity.builder()
                           .processId(userActivityQueryResult.getProcessId())
                           .processName(userActivityQueryResult.getProcessName())
                           .processDescription(userActivityQueryResult.getProcessDescription())
                           .processDefinitionId(userActivityQueryResult.getProcessDefinitionId())
                           .activityId(userActivityQueryResult.getActivityId())
                           .activityDefinitionId(userActivityQueryResult.getActivityDefinitionId())
                           .activityName(userActivityQueryResult.getActivityName())
                           .activityStart(new Date(userActivityQueryResult.getActivityDate().longValue()))
                           .activityState(ActivityState.getState(userActivityQueryResult.getActivityState()))
                           .deadlineExceeded(deadlineExceeded)
                           .assignees(userActivityAssignees)
                           .newActivity(userActivityQueryResult.isNew())
                           .build();
    }

    /**
     * Maps an active activity to its DTO, including assignees with resolved names. Process fields
     * are loaded per call, which opens a transaction whenever fields are configured.
     */
    public UserActivityDto toUserActivityDto(UserActivity userActivity, Locale locale) {
        final List<UserActivityAssigneeDto> assignees = userActivity.getAssignees()
                .stream()
                .map(this::toUserActivityAssigneeDto)
                .collect(Collectors.toList());

        return UserActivityDto.builder()
                              .processId(userActivity.getProcessId())
                              .processName(userActivity.getProcessName())
                              .processDescription(userActivity.getProcessDescription())
                              .processDefinitionId(userActivity.getProcessDefinitionId())
                              .activityId(userActivity.getActivityId())
                              .activityName(userActivity.getActivityName())
                              .activityDate(userActivity.getActivityStart())
                              .newActivity(userActivity.isNewActivity())
                              .deadlineExceeded(userActivity.isDeadlineExceeded())
                              .processFields(getProcessFields(userActivity.getProcessDefinitionId(),
                                                                userActivity.getActivityDefinitionId(),
                                                                userActivity.getProcessId(),
                                                                userActivity.getActivityId(),
                                                                locale))
                              .assignees(assignees)
                              .processKey(processKey.get(userActivity.getProcessId()))
                              .status(UserActivityStatus.fromActivityState(userActivity.getActivityState()))
                              .build();
    }

    @SneakyThrows
    private List<UserActivityProcessFieldDto> getProcessFields(String processDefinitionId,
            String activityDefinitionId, String processId, String activityId, Locale locale) {
        if (SimulationUtils.isInSimulation()) {
            return new ArrayList<>();
        }

        // The fields are looked up by definition ids, but their values are read from the running
        // process instance below.
        final List<ProcessField> processFields = processFieldService.getProcessFieldsForActivity(
                processDefinitionId, activityDefinitionId);
        // Returning here avoids opening a transaction when there is nothing to show.
        if (CollectionUtils.isEmpty(processFields)) {
            return new ArrayList<>();
        }
        return transactionWrapper.doInSneakySharkTransaction(transaction -> {
            final I18Nxpdl translator = new I18Nxpdl(locale);
            // The package is resolved from the process instance id through the transaction, and
            // the workflow process inside it is then selected by the definition id.
            final org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance()
                    .getPackageByProcessId(transaction, processId);
            // The context and the variables are built once and shared by every field in the loop,
            // rather than being re-read per field.
            final Map<String, Object> activityContext = activityService
                    .getActivityContext(processId, activityId);
            final Map<String, Variable> variables = variableFactory
                    .createVariables(processId, activityId, activityContext, false);
            return processFields
                    .stream()
                    .map(processField -> {
                        // The data field can be null when the variable id is not declared in the
                        // process. The name then falls back to the variable id, and the value is
                        // passed on with a null data field.
                        final DataField dataField = processPackage
                                .getWorkflowProcess(processDefinitionId)
                                .getDataField(processField.getVariableId());
                        final String name = dataField == null ? processField.getVariableId() : dataField.getName();
                        // The key is built from the package, process and data field ids.
                        // getStringWithDefault returns the untranslated name when the key has no
                        // translation for the locale.
                        final String translationKey = XpdlKey.forPackage(processPackage.getId())
                                .forProcess(processDefinitionId).forDataField(processField.getVariableId())
                                .getKey();
                        final String translatedName = translator
                                .getStringWithDefault(translationKey, name);
                        // A variable missing from the map yields an empty value through
                        // getStringValue.
                        final Variable variable = variables.get(processField.getVariableId());
                        return UserActivityProcessFieldDto.builder()
                                .name(name)
                                .translatedName(translatedName)
                                .value(getStringValue(dataField, variable, activityContext, locale))
                                .extendedVariableType(extendedVariableTypeResolver
                                        .resolveExtendedVariableType(dataField))
                                .build();
                    }).collect(Collectors.toList());
            }, true);
    }

    /**
     * Returns "" when the variable or its value is null. Array variables are formatted element by
     * element from the raw context value; scalars are formatted from the variable's own value.
     */
    private String getStringValue(DataField dataField, Variable variable, Map<String, Object> context, Locale locale) {
        if (variable != null && variable.getValue() != null) {
            if (variable.getType() instanceof ArrayType) {
                // For arrays, the semicolon-joined string stored in the context is used rather
                // than the variable's value, and a missing context entry yields "".
                Object valueFromContext = context.get(variable.getId());
                if (valueFromContext == null) {
                    return "";
                }
                List<String> values = new ArrayList<>();
                // The limit of -1 keeps trailing empty elements, so "1;;2;" becomes four entries
                // "1", "", "2" and "", and the joined result keeps the same positions.
                List<String> valuesFromContext = Arrays.asList(valueFromContext.toString().split(";", -1));
                for (int i = 0; i < valuesFromContext.size(); i++) {
                    Object rawValue = valuesFromContext.get(i);
                    String stringValue = Objects.toString(rawValue, "");
                    // Each element here is a String, so the instanceof Number tests in the helpers
                    // fail. Only an INTEGER_ARRAY or FLOAT_ARRAY type sends an element to the
                    // numeric display builder; other elements go to the PDF formatter along with
                    // their index.
                    String displayValue = isNumericVariable(dataField, rawValue, variable.getType())
                            ? buildDisplayValue.buildDisplayValue(dataField, stringValue)
                            : pdfGenerationVariableFormatter.getStringValue(variable, i, stringValue, locale);
                    values.add(displayValue);
                }
                return String.join(";", values);
            }
            // For scalars, a Number value whose data field is declared INTEGER or FLOAT is also
            // treated as numeric.
            Object rawValue = variable.getValue();
            String stringValue = Objects.toString(rawValue, "");
            return isNumericVariable(dataField, rawValue, variable.getType())
                    ? buildDisplayValue.buildDisplayValue(dataField, stringValue)
                    : pdfGenerationVariableFormatter.getStringValue(variable, context, locale);
        }
        return "";
    }

    /**
     * True when either the integer rule or the float rule matches.
     */
    private boolean isNumericVariable(DataField dataField, Object rawValue,
            Type<?> type) {
        return isIntegerValue(dataField, rawValue, type) || isFormFloatValue(dataField, rawValue, type);
    }

    /**
     * Because && binds tighter than ||, this reads as (value is a Number and the data field type
     * is FLOAT) or the type is FLOAT or FLOAT_ARRAY. The data field is examined only when the
     * value is a Number, so a FLOAT type alone is enough even for a String element.
     */
    private boolean isFormFloatValue(DataField dataField, Object value, Type<?> type) {

        return value instanceof Number && VariableType.getVariableType(dataField)
                .equals(VariableType.FLOAT) || type == Types.FLOAT
                        || type == Types.FLOAT_ARRAY;
    }

    /**
     * The same precedence applies as in isFormFloatValue, with INTEGER and INTEGER_ARRAY in place
     * of the float types.
     */
    private boolean isIntegerValue(DataField dataField, Object value, Type<?> type) {

        return value instanceof Number && VariableType.getVariableType(dataField)
                .equals(VariableType.INTEGER) || type == Types.INTEGER
                        || type == Types.INTEGER_ARRAY;
    }

    /**
     * Substitutions are mapped before the try block, so the fallback DTO still carries them. Any
     * exception in the name, avatar or color lookup gives a DTO that uses the user id as the full
     * name and leaves the avatar and color unset.
     */
    private UserActivityAssigneeDto toUserActivityAssigneeDto(UserActivityAssignee assignee) {
        final List<UserActivitySubstitutionDto> substitutions = assignee.getSubstitutions()
                .stream()
                .map(this::toUserActivitySubstitutionDto)
                .collect(Collectors.toList());

        try {
            if (SimulationUtils.isInSimulation()) {
                return UserActivityAssigneeDto.builder()
                    .userId(assignee.getUserId())
                    .fullName("Administrator PlusWorkflow")
                    .hasAvatar(false)
                    .backgroundColor(DivanteColor.BLUE.getCode())
                    .substitutions(substitutions)
                    .build();
            }

        // Three separate lookups per assignee; a failure in any one of them discards the others
        // and takes the fallback path.
        return UserActivityAssigneeDto.builder()
                .userId(assignee.getUserId())
                .fullName(userInfoCache.get(assignee.getUserId()).getFullName())
                .hasAvatar(userAvatarService.hasAvatar(assignee.getUserId()))
                .backgroundColor(userAvatarService.getUserBackgroundColor(assignee.getUserId()).getCode())
                .substitutions(substitutions)
                .build();
        } catch (Exception e) {
            return UserActivityAssigneeDto.builder()
                    .userId(assignee.getUserId())
                    .fullName(assignee.getUserId())
                    .substitutions(substitutions)
                    .build();
        }
    }

    /**
     * Same pattern as the assignee mapping: a fixed name in simulation, the cached full name
     * otherwise, and the user id as the name if the lookup throws.
     */
    private UserActivitySubstitutionDto toUserActivitySubstitutionDto(UserActivitySubstitution substitution) {
        try {
            if (SimulationUtils.isInSimulation()) {
                return UserActivitySubstitutionDto.builder()
                        .userId(substitution.getUserId())
                        .fullName("Administrator PlusWorkflow")
                        .substitutionType(substitution.getSubstitutionType())
                        .build();
            }

        return UserActivitySubstitutionDto.builder()
                .userId(substitution.getUserId())
                .fullName(userInfoCache.get(substitution.getUserId()).getFullName())
                .substitutionType(substitution.getSubstitutionType())
                .build();
        } catch (Exception e) {
            return UserActivitySubstitutionDto.builder()
                    .userId(substitution.getUserId())
                    .fullName(substitution.getUserId())
                    .substitutionType(substitution.getSubstitutionType())
                    .build();
        }
    }

    /**
     * Maps a finished activity. Unlike the active overload, this DTO has no assignees and no new
     * or deadline flags, and its status comes from the activity status rather than the state.
     */
    public UserActivityDto toUserActivityDto(FinishedUserActivity finishedUserActivity, Locale locale) {
        final String processName = getProcessName(finishedUserActivity, locale);

        return UserActivityDto.builder()
                .processId(finishedUserActivity.getProcessId())
                .processName(processName)
                .processDescription(finishedUserActivity.getProcessDescription())
                .processDefinitionId(finishedUserActivity.getProcessDefinitionId())
                .activityId(finishedUserActivity.getActivityId())
                .activityName(finishedUserActivity.getActivityName())
                .activityDate(finishedUserActivity.getActivityDate())
                .processFields(getProcessFields(finishedUserActivity.getProcessDefinitionId(),
                                                     finishedUserActivity.getActivityDefinitionId(),
                                                     finishedUserActivity.getProcessId(),
                                                     finishedUserActivity.getActivityId(),
                                                     locale))
                .processKey(processKey.get(finishedUserActivity.getProcessId()))
                .status(UserActivityStatus.fromActivityStatus(finishedUserActivity.getActivityStatus()))
                .build();
    }

    /**
     * The stored process name must be non-null. Names without the placeholder are returned as they
     * are, so no package lookup or translation happens for them.
     */
    private String getProcessName(FinishedUserActivity finishedUserActivity, Locale locale) {
        if (!finishedUserActivity.getProcessName().contains("process_name_mask")) {
            return finishedUserActivity.getProcessName();
        }
        final I18Nxpdl xpdl = new I18Nxpdl(locale);
        final String packageId = XpdlPackageManager.getInstance()
                .getPackageIdByProcessDefinitionId(finishedUserActivity.getProcessDefinitionId());
        // The translated name mask is looked up by package and process definition, with the
        // package id resolved from the definition id.
        final String mainPart = xpdl.getString(XpdlKey.forPackage(packageId)
                .forProcess(finishedUserActivity.getProcessDefinitionId()).forProcessNameMask().getKey());
        // String.replace swaps every occurrence, so "process_name_mask 42" becomes the translated
        // mask followed by " 42".
        return finishedUserActivity.getProcessName().replace("process_name_mask", mainPart);
    }

    /**
     * Joins the fields as "translatedName: value". The extension is compared case-insensitively:
     * PDF uses a newline separator, and every other extension uses ";".
     */
    public String formatProcessFields(List<UserActivityProcessFieldDto> processFields, String extension) {
        final String fieldSeparator = extension.equalsIgnoreCase("PDF") ? "\n" : ";";
        final StringBuilder stringBuilder = new StringBuilder();
        processFields.forEach(processField -> {
            // A separator is added only after the first entry, so two fields A=1 and B=2 with
            // "csv" give "A: 1;B: 2" and no trailing separator.
            if (stringBuilder.length() > 0) {
                stringBuilder.append(fieldSeparator);
            }
            String exportValue = String.format("%s: %s", processField.getTranslatedName(), processField.getValue());
            // Only for the excel extension, each single entry is cut to 1000 characters; the
            // separators and the total length are not limited.
            if (extension.equalsIgnoreCase("excel") && exportValue.length() > 1000) {
                exportValue = exportValue.substring(0, 1000);
            }
            stringBuilder.append(exportValue);
        });
        return stringBuilder.toString();
    }

    /**
     * Joins assignees with commas, each followed by its substitutions. Any name that is null or
     * empty falls back to the user id.
     */
    public String formatAssignees(List<UserActivityAssigneeDto> assignees) {
        final StringBuilder stringBuilder = new StringBuilder();
        assignees.stream().forEach(assignee -> {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(",");
            }
            stringBuilder.append(StringUtils.defaultIfEmpty(assignee.getFullName(), assignee.getUserId()));
            if (CollectionUtils.isNotEmpty(assignee.getSubstitutions())) {

                assignee.getSubstitutions().forEach(substitution -> {
                    // Each substitution is preceded by a space, so an assignee with one
                    // substitution of user u1 prints as the assignee name, a space, the type's
                    // short name, a space, then u1's name.
                    stringBuilder.append(" ");
                    // The substitution type can be null when it failed to parse earlier. Its short
                    // name is then left out.
                    if (substitution.getSubstitutionType() != null) {
                        stringBuilder.append(substitution.getSubstitutionType().getTanslatedShortName() + " ");
                    }
                    stringBuilder.append(StringUtils.defaultIfEmpty(substitution.getFullName(), substitution.getUserId()));
                });
            }
        });

        return stringBuilder.toString();
    }

    /**
     * Holds one parsed delegate entry: part 0 is the delegating user, part 1 is the user it is
     * delegated to, and part 2 is the transfer type name; any further parts are ignored.
     */
    @Getter
    private class UserActivityDelegation {
        String userId;
        String delegatedUserId;
        String transferType;

        UserActivityDelegation(List<String> values) {
            this.userId = values.get(0);
            this.delegatedUserId = values.get(1);
            this.transferType = values.get(2);

        }
    }


}

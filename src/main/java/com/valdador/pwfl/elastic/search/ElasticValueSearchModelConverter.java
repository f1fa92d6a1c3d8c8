/*
 * Turns a web search form (process details, activity details and process variables) into an
 * ElasticSearchModel: per-field filter models for process, activity and variables, plus sorters
 * and the fields to return. fromSearchModel is the entry point. It first adds type information to
 * the form. Then fromProcess, fromActivity and fromVariables call buildElasticValueSearchModel for
 * each field. That method picks the field-name suffix and builds single terms through
 * buildStateTerms, resolveTermWithSpaces and buildSingleTerm. Process-definition filters are
 * widened with subflow ids from the latest XPDL package version, then narrowed to the ids the user
 * is authorized for. User ids are resolved through a static UserIdCache, while the keyword suffix
 * and case handling are read from SystemPropertiesBean on every call.
 */
package com.valdador.pwfl.elastic.search;

import com.google.common.collect.Iterables;
import com.talrarex.util.CoreTools;
import com.talrarex.util.OmitWhenEmptyException;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.administration.user.UserIdCache;
import com.valdador.pwfl.elastic.search.field.ActivityField;
import com.valdador.pwfl.elastic.search.field.ProcessField;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.elastic.search.model.ElasticSearchOperator;
import com.valdador.pwfl.elastic.search.model.ElasticSearchSingleTerm;
import com.valdador.pwfl.elastic.search.model.ElasticSearchSort;
import com.valdador.pwfl.elastic.search.model.ElasticSearchType;
import com.valdador.pwfl.elastic.search.model.ElasticValueSearchModel;
import com.valdador.pwfl.search.AdvanceProcessSearchHelper;
import com.valdador.pwfl.search.FieldsToRetrieveResolver;
import com.valdador.pwfl.search.SearchFormModelBuilder;
import com.valdador.pwfl.view.exception.NoPermissionToProcessException;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtraValueSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.process.ProcessState;
import com.valdador.pwfl.workflow.variable.type.VariableType;
import com.valdador.pwfl.xpdl.packages.ProcessDetails;
import com.valdador.pwfl.xpdl.packages.VariableDefinitionValue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@NoArgsConstructor
public class ElasticValueSearchModelConverter {
    /**
     * Suffix for the exact-match sub-field. The ID sorter uses it directly. The
     * name.contains(KEYWORD) checks also match ".keyword_extra", because that suffix begins with
     * ".keyword", so neither suffix is ever appended twice.
     */
    private static final String KEYWORD = ".keyword";
    /**
     * Alternative suffix that getKeywordField returns when ELASTIC_USE_KEYWORD_EXTRA_FIELD is
     * true.
     */
    private static final String KEYWORD_EXTRA = ".keyword_extra";
    /**
     * Marker value: when a term value equals it exactly, buildSingleTerm produces a NOT_EXISTS
     * term with no value. prepareEmptyPerformerSearchModel passes the same literal.
     */
    private static final String EMPTY_VALUE_SEARCH = "!*_*";
    /**
     * Marker value: when a term value equals it exactly, buildSingleTerm produces a REGEXP_EXISTS
     * term with no value.
     */
    private static final String NON_EMPTY_VALUE_SEARCH = "*_*";

    /**
     * Static, so it is shared by every instance, including ones built with the no-arg or
     * SystemPropertiesBean constructor. It is assigned only by the UserIdCache constructor; until
     * then getUserIdByUsername and getUsernameById return null.
     */
    private static UserIdCache userIdCache;

    @Autowired
    private AdvanceProcessSearchHelper advanceProcessSearchHelper;

    @Autowired
    private FieldsToRetrieveResolver fieldsToRetrieveResolver;

    @Autowired
    private SystemPropertiesBean systemProperties;

    @Autowired
    private SearchFormModelBuilder searchFormModelBuilder;

    /**
     * Read from system properties on every call rather than cached here, so sorters and filters
     * built in one request all use the same current setting.
     */
    private String getKeywordField() {
        return systemProperties.getBoolean(DefinedSystemParameter.ELASTIC_USE_KEYWORD_EXTRA_FIELD) ? KEYWORD_EXTRA : KEYWORD;
    }

    /**
     * Sets only systemProperties. The other injected fields stay null, so fromSearchModel and
     * buildSorters, which use them, cannot run on an instance made this way.
     */
    public ElasticValueSearchModelConverter(SystemPropertiesBean systemProperties) {
        this.systemProperties = systemProperties;
    }

    /**
     * Autowired constructor whose only effect is to store the cache in the static field, for use
     * by the user-id lookups.
     */
    @Autowired
    public ElasticValueSearchModelConverter(UserIdCache userIdCache) {
        ElasticValueSearchModelConverter.userIdCache = userIdCache;
    }

    /**
     * Convert search model form to elastic search model
     *
     * @param searchFormModelDto
     * @param viewResultSortVariable
     * @param viewResultSortOrder
     * @return object of ElasticSearchModel used in this Elastic Core implementation
     * @throws OmitWhenEmptyException
     */
    public ElasticSearchModel fromSearchModel(SearchFormModelDto searchFormModelDto, String viewResultSortVariable, String viewResultSortOrder) throws OmitWhenEmptyException {
        // Delegates with rights checking off; a null authorized list also makes
        // filterAuthorizedProcesses return at once.
        return fromSearchModel(searchFormModelDto, viewResultSortVariable, viewResultSortOrder, false, null);
    }

    /**
     * Convert search model form to elastic search model with check rights to processes option.
     * If checkRightsToProcesses is equal true, then will search only process definitions included in authorizedProcessDefIds.
     *
     * @param searchFormModelDto
     * @param viewResultSortVariable
     * @param viewResultSortOrder
     * @param checkRightsToProcesses
     * @param authorizedProcessDefIds
     * @return object of ElasticSearchModel used in this Elastic Core implementation
     * @throws OmitWhenEmptyException
     */
    public ElasticSearchModel fromSearchModel(SearchFormModelDto searchFormModelDto, String viewResultSortVariable, String viewResultSortOrder,
                                              boolean checkRightsToProcesses, List<String> authorizedProcessDefIds) throws OmitWhenEmptyException {
        // Read once per request and passed down, so every field of this search uses the same
        // exact-search setting.
        boolean exactSearch = systemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH);
        // The user name feeds tag replacement, user-picker lookups and the only-my-activities
        // filter.
        String userName = SessionUtils.getLoggedUserNameOrUnknown();
        // The locale's language selects the per-language sub-field for names and descriptions.
        Locale locale = LocaleContextHolder.getLocale();

        // The typed copy drives all conversions below, because buildElasticValueSearchModel reads
        // getType() on each value DTO.
        SearchFormModelDto searchFormModelDtoWithType = searchFormModelBuilder
                .buildSearchFormModelWithTypeInfo(searchFormModelDto);

        // Resolved from the untyped form's variables. These field names later keep only the
        // subflows that declare every searched variable.
        List<String> variablesFields = fieldsToRetrieveResolver
                .resolveVariablesFields(searchFormModelDto.getProcessVariablesSearchModel().getVariables());
        // Each list contains only fields that produced a model, because addToModel drops the null
        // returned for empty input.
        return ElasticSearchModel.builder()
                .activity(fromActivity(searchFormModelDtoWithType.getActivityDetailsSearchModel(), exactSearch, locale, userName))
                .process(fromProcess(searchFormModelDtoWithType, exactSearch, locale, userName, checkRightsToProcesses, authorizedProcessDefIds, variablesFields))
                .variables(fromVariables(searchFormModelDtoWithType.getProcessVariablesSearchModel().getVariables(), exactSearch, userName))
                .sorters(buildSorters(searchFormModelDtoWithType, viewResultSortVariable, viewResultSortOrder, locale))
                .isActivitySearch(advanceProcessSearchHelper.isActivitySearch(searchFormModelDtoWithType))
                .responseFields(fieldsToRetrieveResolver.resolveFields(searchFormModelDtoWithType))
                .build();
    }

    /**
     * Builds process-level filters. The definition id is taken from the variables section when
     * set, otherwise from process details. Either way it is widened with subflows and checked
     * against authorization before it becomes a PROCESS_DEF_ID filter with onlyExactField true.
     */
    private List<ElasticValueSearchModel> fromProcess(SearchFormModelDto searchFormModelDto, boolean exactSearch, Locale locale, String userName,
                                                      boolean checkRightsToProcesses, List<String> authorizedProcessDefIds, List<String> variablesFields) throws OmitWhenEmptyException {
        List<ElasticValueSearchModel> models = new ArrayList<>();
        ProcessDetailsSearchModelDto processDetailsSearchModelDto = searchFormModelDto.getProcessDetailsSearchModel();
        String processDefinitionId = searchFormModelDto.getProcessVariablesSearchModel().getProcessDefinitionId();
        // A non-blank id in the variables section wins; a blank one falls back to the process
        // details selection, which may hold a single value or several.
        if (StringUtils.isNotBlank((processDefinitionId))) {
            ValueSearchModelDto processDefinitionIdValueModel = addSubprocessToProcessDefId(processDefinitionId, variablesFields);
            filterAuthorizedProcesses(checkRightsToProcesses, processDefinitionIdValueModel, authorizedProcessDefIds);
            // onlyExactField true keeps "_" literal and makes plain ids EXACT terms; ids
            // containing "*" or "?" still become WILDCARD terms.
            addToModel(models, buildElasticValueSearchModel(ProcessField.PROCESS_DEF_ID.getFieldName(), processDefinitionIdValueModel, null, false, true, exactSearch, userName, false));
        } else {
            ValueSearchModelDto processDefModel = addSubprocessesToProcessDefIds(processDetailsSearchModelDto.getProcessDefinitionId(), variablesFields);
            filterAuthorizedProcesses(checkRightsToProcesses, processDefModel, authorizedProcessDefIds);
            addToModel(models, buildElasticValueSearchModel(ProcessField.PROCESS_DEF_ID.getFieldName(), processDefModel, null, false, true, exactSearch, userName, false));
        }

        // The name is matched on the language sub-field, e.g. field "name" with locale "en" is
        // searched as "name.en".
        addToModel(models, buildElasticValueSearchModel(resolveLanguageField(ProcessField.NAME.getFieldName(), locale), processDetailsSearchModelDto.getName(), null, false, false, exactSearch, userName, false));
        addToModel(models, buildElasticValueSearchModel(resolveLanguageField(ProcessField.DESCRIPTION.getFieldName(), locale), processDetailsSearchModelDto.getDescription(), null, false, false, exactSearch, userName, false));

        // Can add zero, one or two models: one for numeric ids and one for logins, as split by
        // buildUserPickerElasticSearchValues.
        addListToModel(models, buildUserPickerElasticSearchValues(ProcessField.INITIATOR.getFieldName(), processDetailsSearchModelDto.getInitiator(), userName, exactSearch));

        // PROCESS_STATE makes each entered state expand through resolveProcessState, e.g. a
        // "closed%" value becomes three state terms.
        addToModel(models, buildElasticValueSearchModel(ProcessField.STATE.getFieldName(), processDetailsSearchModelDto.getState(), StateType.PROCESS_STATE, false, true, exactSearch, userName, false));
        addToModel(models, buildElasticValueSearchModel(ProcessField.CREATED_DATE.getFieldName(), processDetailsSearchModelDto.getCreatedDate(), null, false, false, exactSearch, userName, false));
        addToModel(models, buildElasticValueSearchModel(ProcessField.END_DATE.getFieldName(), processDetailsSearchModelDto.getFinishedDate(), null, false, false, exactSearch, userName, false));
        // deadline true: values are day counts turned into epoch milliseconds before now, and
        // GT/LT are swapped by resolveSearchOperator.
        addToModel(models, buildElasticValueSearchModel(ProcessField.DEADLINE_DATE.getFieldName(), processDetailsSearchModelDto.getDeadlineTimeDays(), null, true, false, exactSearch, userName, false));
        return models;
    }

    /**
     * Add subprocess processDefId to respective field in value search model.
     * Subprocesses are taken from XPDL manager and filtered based on provided typed variables list.
     *
     * @param processDefinitionId id of process which subprocesses we want to find
     * @param variablesFields list of field names of all variables that were entered in search form
     * @return value search model which will be easily converted to elastic search model
     */
    public ValueSearchModelDto addSubprocessToProcessDefId(String processDefinitionId, List<String> variablesFields) {
        // Subflows that lack any searched variable are already excluded here.
        Set<String> subflows = getSubflowsForProcess(processDefinitionId, variablesFields);
        ValueSearchModelDto processDefinitionIdValueModel = new ValueSearchModelDto();
        // Fills the extra model so later readers of getExtraValueSearchModel find values: column
        // shown, case-sensitive unless the system switch forces ignore case, position 999,
        // ascending.
        ExtraValueSearchModelDto extraValueSearchModelDto = new ExtraValueSearchModelDto();
        extraValueSearchModelDto.setShowColumn(true);
        extraValueSearchModelDto.setIgnoreCase(false);
        extraValueSearchModelDto.setPosition(999);
        extraValueSearchModelDto.setSortDirection("ASC");
        processDefinitionIdValueModel.setExtraValueSearchModel(extraValueSearchModelDto);

        // No subflows: a single STRING value. Otherwise a LISTBOX whose values are the id followed
        // by the subflow ids, e.g. "P1" with subflows {"S1","S2"} gives ["P1","S1","S2"] in set
        // iteration order.
        if (subflows.isEmpty()) {
            processDefinitionIdValueModel.setValue(processDefinitionId);
            processDefinitionIdValueModel.setType(VariableType.STRING.name());
        }
        else {
            List<String> processAndSubprocessesDefs = new ArrayList<>();
            processAndSubprocessesDefs.add(processDefinitionId);
            processAndSubprocessesDefs.addAll(subflows);
            processDefinitionIdValueModel.setValues(processAndSubprocessesDefs.toArray(new String[0]));
            processDefinitionIdValueModel.setType(VariableType.LISTBOX.name());
        }
        return processDefinitionIdValueModel;
    }

    /**
     * Add subprocesses ids to processDefIds field in ValueSearchModelDto based on values from db.
     * Subprocesses are taken from XPDL manager and filtered based on provided typed variables list.
     *
     * @param processDefIdsModel ValueSearchModelDto with field of processDefIds
     * @param variablesFields all variables filled in search form
     * @return ValueSearchModelDto with added subprocesses filtered by variablesFields
     */
    public ValueSearchModelDto addSubprocessesToProcessDefIds(ValueSearchModelDto processDefIdsModel, List<String> variablesFields) {
        List<String> allProcessDefIds = new ArrayList<>();
        List<String> processDefIds = new ArrayList<>();
        // With nothing selected it returns unchanged, so filterAuthorizedProcesses can later fill
        // in all authorized ids.
        if (Objects.isNull(processDefIdsModel.getValues()) && StringUtils.isEmpty(processDefIdsModel.getValue())) return processDefIdsModel;
        // A single value is wrapped in a list; an existing array is viewed through Arrays.asList,
        // and the values array is only read here.
        if (Objects.isNull(processDefIdsModel.getValues())) processDefIds.add(processDefIdsModel.getValue());
        else processDefIds = Arrays.asList(processDefIdsModel.getValues());
        // Each id is followed by its own subflows, e.g. ["A","B"] where only A has subflow "A1"
        // gives ["A","A1","B"].
        for (String processDefId : processDefIds) {
            allProcessDefIds.add(processDefId);
            Set<String> subflows = getSubflowsForProcess(processDefId, variablesFields);
            if (subflows.isEmpty()) continue;
            allProcessDefIds.addAll(subflows);
        }
        // One selected id without subflows keeps its original value-or-values form.
        if (allProcessDefIds.size() == 1) return processDefIdsModel;
        // The single value is cleared so that only the values array carries the widened list.
        processDefIdsModel.setValue("");
        processDefIdsModel.setValues(allProcessDefIds.toArray(new String[0]));
        return processDefIdsModel;
    }

    /**
     * Find all subflows for provided process and filter them by typed variables.
     * For this to work we need to provide some variables in the search form and what is typed in these field
     * is used as a value of variable which is checked within given process.
     * If subflow does not have these variables, specified as fields in the search form,
     * we are sure that it won't have it in DB either and exclude it from available processes subflows.
     *
     * @param processDefinitionId process which subflows we are looking for
     * @param variablesFields list of field names of all typed variables
     * @return set of subflows that have all fields typed in the search form variablesFields list
     */
    Set<String> getSubflowsForProcess(String processDefinitionId, List<String> variablesFields) {
        String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);
        Integer lastPackageVersion = Iterables.getLast(XpdlPackageManager.getInstance().getPackageVersions(packageId));
        // A null last entry means there is no version to inspect, so there are no subflows and
        // only the given id is searched.
        if (Objects.isNull(lastPackageVersion)) return Collections.emptySet();
        List<ProcessDetails> processDetailsList = XpdlPackageManager.getInstance()
                .getProcessDetailsByPackageIdAndVersion(packageId, lastPackageVersion.toString());
        if (Objects.isNull(processDetailsList) || processDetailsList.isEmpty()) return Collections.emptySet();
        Optional<ProcessDetails> foundProcess = processDetailsList.stream()
                .filter(processDetails -> processDetails.getProcessDefinitionId().equals(processDefinitionId)).findFirst();
        // If the process is missing from that version, the error is logged and an empty set is
        // returned, so the caller searches only the given id.
        if (!foundProcess.isPresent()) {
            log.error("Cannot find subflows for process " + processDefinitionId);
            return Collections.emptySet();
        }

        Set<String> subflows = foundProcess.get().getSubflowIds();
        // if there are no values, we don't want to filter fields
        if (variablesFields.isEmpty()) return subflows;
        else {
            // A subflow is kept only if its variable ids contain every searched field, e.g. fields
            // ["amount"] keep a subflow declaring "amount" and "date" but drop one declaring only
            // "date".
            Set<String> filteredSubflows = new HashSet<>();
            for (String subflow : subflows) {
                List<String> variablesForSubflow = XpdlPackageManager.getInstance()
                        .getAllVariablesForProcess(packageId, lastPackageVersion.longValue(), subflow).stream()
                        .map(VariableDefinitionValue::getId).collect(Collectors.toList());
                if (variablesForSubflow.containsAll(variablesFields)) {
                    filteredSubflows.add(subflow);
                }
            }
            return filteredSubflows;
        }
    }

    /**
     * Filters processDefIds which the user can't search, based on allowed processes list.
     *
     * @param checkRightsToProcesses
     * @param processDefIdsModel
     * @param authorizedProcessDefIds
     */
    @SneakyThrows
    public void filterAuthorizedProcesses(boolean checkRightsToProcesses, ValueSearchModelDto processDefIdsModel,
                                          List<String> authorizedProcessDefIds) {
        // A null authorized list means no restriction, while an empty list rejects every search
        // below.
        if (!checkRightsToProcesses || Objects.isNull(authorizedProcessDefIds)) return;
        // Captured before any mutation, so the branches below see the values array as it arrived.
        List<String> processDefIdsFromModel = Objects.nonNull(processDefIdsModel.getValues())
                ? Arrays.asList(processDefIdsModel.getValues()) : Collections.emptyList();
        // Nothing selected: the search is limited to all authorized ids, or rejected when there
        // are none. After this, the value is empty, so the final else-if does not throw.
        if (StringUtils.isEmpty(processDefIdsModel.getValue()) && processDefIdsFromModel.isEmpty()) {
            if (authorizedProcessDefIds.isEmpty()) {
                throw new NoPermissionToProcessException("Searching for a process definition without privileges");
            }
            processDefIdsModel.setValue("");
            processDefIdsModel.setValues(authorizedProcessDefIds.toArray(new String[0]));
        }
        // Keeps the intersection in model order, e.g. selected ["A","B"] and authorized ["B","C"]
        // give ["B"]; an empty intersection throws.
        if (!processDefIdsFromModel.isEmpty()) {
            List<String> filteredProcessDefIds = new ArrayList<>();
            processDefIdsFromModel.forEach(processDefIdFromModel -> {
                if (authorizedProcessDefIds.contains(processDefIdFromModel)) {
                    filteredProcessDefIds.add(processDefIdFromModel);
                }
            });
            if (filteredProcessDefIds.isEmpty()) {
                throw new NoPermissionToProcessException("Searching for a process definition without privileges");
            }
            processDefIdsModel.setValue("");
            processDefIdsModel.setValues(filteredProcessDefIds.toArray(new String[0]));
        }
        else if (StringUtils.isNotEmpty(processDefIdsModel.getValue()) && (!authorizedProcessDefIds.contains(processDefIdsModel.getValue()))) {
            throw new NoPermissionToProcessException("Searching for a process definition without privileges");
        }
    }

    /**
     * Builds the activity-level filters. Every activity search always includes the empty-performer
     * condition added at the end.
     */
    private List<ElasticValueSearchModel> fromActivity(ActivityDetailsSearchModelDto activityDetailsSearchModel, boolean exactSearch, Locale locale, String userName) throws OmitWhenEmptyException {
        List<ElasticValueSearchModel> models = new ArrayList<>();
        // The name is searched twice, on the ".key" sub-field and on the language sub-field. Only
        // these two models are built with joinWithOr true.
        addToModel(models, buildElasticValueSearchModel(resolveKeyLanguageField(ActivityField.NAME.getFieldName()), activityDetailsSearchModel.getName(), null, false, false, exactSearch, userName, true));
        addToModel(models, buildElasticValueSearchModel(resolveLanguageField(ActivityField.NAME.getFieldName(), locale), activityDetailsSearchModel.getName(), null, false, false, exactSearch, userName, true));
        addToModel(models, buildElasticValueSearchModel(ActivityField.STATE.getFieldName(), activityDetailsSearchModel.getState(), StateType.ACTIVITY_STATE, false, true, exactSearch, userName, false));
        // The performer picker is skipped when only-my-activities is set, because a PERFORMER_ID
        // filter for the logged user is added instead.
        if (!activityDetailsSearchModel.isOnlyMyActivities()) {
            addListToModel(models, buildUserPickerElasticSearchValues(ActivityField.PERFORMER.getFieldName(), activityDetailsSearchModel.getPerformer(), userName, exactSearch));
        }
        addToModel(models, buildElasticValueSearchModel(ActivityField.ACTIVATED_DATE.getFieldName(), activityDetailsSearchModel.getCreatedDate(), null, false, false, exactSearch, userName, false));
        addToModel(models, buildElasticValueSearchModel(ActivityField.END_DATE.getFieldName(), activityDetailsSearchModel.getFinishedDate(), null, false, false, exactSearch, userName, false));
        addToModel(models, buildElasticValueSearchModel(ActivityField.DEADLINE_DATE.getFieldName(), activityDetailsSearchModel.getDeadlineTimeDays(), null, true, false, exactSearch, userName, false));
        addToModel(models, buildElasticValueSearchModel(ActivityField.DEADLINE_NAME.getFieldName(), activityDetailsSearchModel.getDeadlineName(), null, false, false, exactSearch, userName, false));
        if (activityDetailsSearchModel.isOnlyMyActivities()) {
            addToModel(models, prepareOnlyMyTasksSearchModel(userName, exactSearch));
        }
        if (activityDetailsSearchModel.isOnlyActivitiesToOpen()) {
            addToModel(models, prepareOnlyTasksToOpenSearchModel(exactSearch, userName));
        }
        // Added unconditionally: a NOT_EXISTS term on the EMPTY_PERFORMER field, since the marker
        // value matches exactly in buildSingleTerm.
        addToModel(models, prepareEmptyPerformerSearchModel(userName, exactSearch));
        return models;
    }

    /**
     * Variables whose value has no type are skipped. The others are searched on the field name
     * from resolveVariableId, and numeric, date and boolean types are exact-only.
     */
    private List<ElasticValueSearchModel> fromVariables(List<VariableSearchModelDto> variables, boolean exactSearch, String userName) throws OmitWhenEmptyException {
        List<ElasticValueSearchModel> models = new ArrayList<>();
        for (VariableSearchModelDto variable : variables) {
            if (variable.getValue().getType() != null) {
                addToModel(models, buildElasticValueSearchModel(resolveVariableId(variable.getId(), variable.getValue(), false), variable.getValue(), null, false,
                        resolveOnlyExactField(variable.getValue().getType(), variable.getValue().getSubType()), exactSearch, userName, false));
            }
        }
        return models;
    }

    /**
     * Array values live under "variableSetVariables" and use their subtype; others live under
     * "headerVariables" and use their type. For example, id "amount" of type FLOAT gives
     * "headerVariables.amount.bigDecimal".
     */
    public String resolveVariableId(String id, ValueSearchModelDto value, boolean sorting) {
        if (value.isArray()) {
            return resolveVariableType("variableSetVariables." + id, value.getSubType(), sorting);
        }
        return resolveVariableType("headerVariables." + id, value.getType(), sorting);
    }

    /**
     * The switch needs a non-null type. String and any unlisted type map to ".text", and get the
     * keyword suffix only for sorting, e.g. ("v.city","LISTBOX",true) gives "v.city.text.keyword"
     * or "v.city.text.keyword_extra".
     */
    public String resolveVariableType(String id, String type, boolean sorting) {
        switch (type) {
            case "INTEGER":
                return id + ".integer";
            case "DATE":
            case "DATETIME":
                return id + ".date";
            case "FLOAT":
            case "AMOUNT":
                return id + ".bigDecimal";
            case "BOOLEAN":
                return id + ".boolean";
            case "STRING":
            default:
                if (sorting) {
                    return id + ".text" + getKeywordField();
                }
                return id + ".text";
        }
    }

    /**
     * True when either the type or the subtype is INTEGER, DATE, DATETIME, FLOAT, AMOUNT or
     * BOOLEAN. For such fields, buildSingleTerm keeps "_" literal and resolveSearchType returns
     * EXACT unless the value has "*" or "?".
     */
    public boolean resolveOnlyExactField(String type, String subType) {
        List<String> noneExactTypes = Arrays.asList(
                VariableType.INTEGER.name(),VariableType.DATE.name(),VariableType.DATETIME.name(),
                VariableType.FLOAT.name(), VariableType.AMOUNT.name(), VariableType.BOOLEAN.name());
        return noneExactTypes.stream().anyMatch(
                noneExactType -> noneExactType.equals(type) || noneExactType.equals(subType));
    }

    /**
     * Always starts with an ascending ID sorter at position 1000. Then it tries one sorter per
     * form field and per typed variable; buildSingleSorter adds one only for the table-sort column
     * or a field with a sort direction.
     */
    public List<ElasticSearchSort> buildSorters(SearchFormModelDto searchFormModelDto, String viewResultSortVariable, String viewResultSortOrder, Locale locale) {
        List<ElasticSearchSort> sorters = new ArrayList<>();
        ElasticSearchSort basicSorter = new ElasticSearchSort();
        basicSorter.setPosition(1000);
        basicSorter.setSortDirection("ASC");
        // The ID field always uses the ".keyword" suffix, whatever getKeywordField would return.
        String fieldName = advanceProcessSearchHelper.isActivitySearch(searchFormModelDto)
                ? ActivityField.ID.getFieldName() + KEYWORD
                : ProcessField.ID.getFieldName() + KEYWORD;
        basicSorter.setFieldName(fieldName);
        sorters.add(basicSorter);
        ProcessDetailsSearchModelDto processDetails = searchFormModelDto.getProcessDetailsSearchModel();
        buildSingleSorter(ProcessField.PROCESS_DEF_ID.getId(), ProcessField.PROCESS_DEF_ID.getFieldName() + getKeywordField(), processDetails.getProcessDefinitionId(), sorters, viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ProcessField.NAME.getId(), resolveLanguageField(ProcessField.NAME.getFieldName(), locale) + getKeywordField(), processDetails.getName(), sorters, viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ProcessField.DESCRIPTION.getId(), resolveLanguageField(ProcessField.DESCRIPTION.getFieldName(), locale) + getKeywordField(), processDetails.getDescription(), sorters, viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ProcessField.INITIATOR_NAME.getId(), ProcessField.INITIATOR_NAME.getFieldName() + getKeywordField(), processDetails.getInitiator(), sorters, viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ProcessField.STATE.getId(), ProcessField.STATE.getFieldName() + getKeywordField(), processDetails.getState(), sorters, viewResultSortVariable, viewResultSortOrder);
        // Date fields are sorted on the field itself, with no keyword suffix.
        buildSingleSorter(ProcessField.CREATED_DATE.getId(), ProcessField.CREATED_DATE.getFieldName(), processDetails.getCreatedDate(), sorters, viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ProcessField.END_DATE.getId(), ProcessField.END_DATE.getFieldName(), processDetails.getFinishedDate(), sorters, viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ProcessField.DEADLINE_DATE.getId(), ProcessField.DEADLINE_DATE.getFieldName(), processDetails.getDeadlineTimeDays(), sorters, viewResultSortVariable, viewResultSortOrder);

        ActivityDetailsSearchModelDto activityDetails = searchFormModelDto.getActivityDetailsSearchModel();
        buildSingleSorter(ActivityField.NAME.getId(), resolveLanguageField(ActivityField.NAME.getFieldName(), locale) + getKeywordField(), activityDetails.getName(), sorters, viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ActivityField.STATE.getId(), ActivityField.STATE.getFieldName() + getKeywordField(), activityDetails.getState(), sorters, viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ActivityField.PERFORMER_NAME.getId(), ActivityField.PERFORMER_NAME.getFieldName() + getKeywordField(), activityDetails.getPerformer(), sorters, viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ActivityField.ACTIVATED_DATE.getId(), ActivityField.ACTIVATED_DATE.getFieldName(), activityDetails.getCreatedDate(), sorters, viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ActivityField.END_DATE.getId(), ActivityField.END_DATE.getFieldName(), activityDetails.getFinishedDate(), sorters, viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ActivityField.DEADLINE_DATE.getId(), ActivityField.DEADLINE_DATE.getFieldName(), activityDetails.getDeadlineTimeDays(), sorters, viewResultSortVariable, viewResultSortOrder);
        buildSingleSorter(ActivityField.DEADLINE_NAME.getId(), ActivityField.DEADLINE_NAME.getFieldName() + getKeywordField(), activityDetails.getDeadlineName(), sorters, viewResultSortVariable, viewResultSortOrder);

        List<VariableSearchModelDto> variables = searchFormModelDto.getProcessVariablesSearchModel().getVariables();
        // Variables are resolved with sorting true, so string-like variables sort on ".text" plus
        // the keyword suffix.
        variables.forEach(variable -> {
            if (variable.getValue().getType() != null) {
                buildSingleSorter(variable.getId(), resolveVariableId(variable.getId(), variable.getValue(), true), variable.getValue(), sorters, viewResultSortVariable, viewResultSortOrder);
            }
        });
        return sorters;
    }

    /**
     * Adds at most one sorter. The view's sort column takes priority, with position 0 and the
     * view's direction; otherwise the form's own position and direction are used, and nothing is
     * added without a direction.
     */
    public void buildSingleSorter(String fieldId, String fieldName, ValueSearchModelDto valueSearchModelDto, List<ElasticSearchSort> sorters, String viewResultSortVariable, String viewResultSortOrder) {
        ExtraValueSearchModelDto extraValueSearchModelDto = valueSearchModelDto.getExtraValueSearchModel();
        ElasticSearchSort sorter = new ElasticSearchSort();
        // PROCESS_DEF_ID also counts as the table column when the view sorts by "processType", so
        // that column maps onto the process-definition field.
        boolean isTableSort = fieldId.equalsIgnoreCase(viewResultSortVariable) || (fieldId.equalsIgnoreCase(ProcessField.PROCESS_DEF_ID.getId()) &&
                Objects.nonNull(viewResultSortVariable) && viewResultSortVariable.equalsIgnoreCase("processType"));
        if (isTableSort) {
            sorter.setPosition(0);
            sorter.setSortDirection(viewResultSortOrder);
        } else {
            if (StringUtils.isEmpty(extraValueSearchModelDto.getSortDirection())) {
                return;
            }
        }
        sorter.setFieldId(fieldId);
        sorter.setFieldName(fieldName);
        if (!isTableSort) {
            sorter.setPosition(extraValueSearchModelDto.getPosition());
            sorter.setSortDirection(extraValueSearchModelDto.getSortDirection());
        }
        // Variable-set fields are nested documents, so the sorter needs the nested path.
        if (fieldName.startsWith("variableSetVariables.")) {
            sorter.setNestedPath("variableSetVariables");
        }
        sorters.add(sorter);
    }

    /**
     * Builds one field filter. It returns null when there is nothing to search: a range with no
     * bounds, no value or values, or values that are all empty after tag replacement. The terms
     * are finally split into normal and negated lists.
     */
    public ElasticValueSearchModel buildElasticValueSearchModel(String name, ValueSearchModelDto valueSearchModelDto, StateType stateType, boolean deadline,
                                                                boolean onlyExactField, boolean exactSearch, String userName, boolean joinWithOr) throws OmitWhenEmptyException {
        List<ElasticSearchSingleTerm> terms = new ArrayList<>();
        ElasticValueSearchModel elasticValueSearchModel = new ElasticValueSearchModel();
        String type = valueSearchModelDto.getType();
        String subtype = valueSearchModelDto.getSubType();
        String searchValue = valueSearchModelDto.getValue();
        // A null values array is treated as empty, so the single value is used instead.
        List<String> searchValues = Objects.isNull(valueSearchModelDto.getValues()) ? Collections.emptyList()
                : Arrays.asList(valueSearchModelDto.getValues());
        // isExactQuery is false whenever exactSearch is on, so these flags mark quoted values only
        // when global exact search is off.
        boolean valueHasExact = isExactQuery(searchValue, exactSearch) && CollectionUtils.isEmpty(searchValues);
        boolean allValuesHasExact = CollectionUtils.isNotEmpty(searchValues) && searchValues.stream().allMatch(value -> isExactQuery(value, exactSearch));
        // A plain string means STRING type with no subtype or a STRING subtype.
        boolean isStringType = type.equals(VariableType.STRING.name()) && (Objects.isNull(subtype) || subtype.equals(VariableType.STRING.name()));
        boolean isTextAreaSubtype = Objects.nonNull(subtype) && subtype.equals(VariableType.TEXTAREA.name());
        // Listbox values are matched exactly unless the combo list is the single user or role list
        // entry.
        boolean isExactSearchSubtype = Objects.nonNull(subtype) && (subtype.equals(VariableType.LISTBOX.name()) || subtype.equals(VariableType.LISTBOX_NO_FILTER.name()))
                        && !isUserOrRoleList(valueSearchModelDto.getComboValues());

        // Switches to the keyword sub-field. For example, name "headerVariables.city.text" with
        // the quoted STRING value "Paris" becomes "...text.keyword" with onlyExactField true.
        // TEXTAREA also gets the suffix but keeps onlyExactField false, so wildcards still apply.
        if ((valueSearchModelDto.isRangeActive() || valueHasExact || allValuesHasExact || exactSearch || isExactSearchSubtype || isTextAreaSubtype)
                && !name.contains(KEYWORD) && (isStringType || isTextAreaSubtype || isExactSearchSubtype)) {
            name += getKeywordField();
            onlyExactField = !isTextAreaSubtype;
        }
        elasticValueSearchModel.setName(name);
        // Ignore case is on if the system switch disables case sensitivity or the form field asks
        // for it.
        boolean caseSensitiveDisabled = systemProperties.getBoolean(DefinedSystemParameter.CASE_SENSITIVE_DISABLED);
        elasticValueSearchModel.setIgnoreCase(caseSensitiveDisabled || valueSearchModelDto.getExtraValueSearchModel().isIgnoreCase());
        elasticValueSearchModel.setJoinWithOr(joinWithOr);
        // Variable-set fields are nested documents and need the nested flag and path.
        if (name.startsWith("variableSetVariables.")) {
            elasticValueSearchModel.setNested(true);
            elasticValueSearchModel.setNestedPath("variableSetVariables");
        }
        // The lower bound becomes a GT term and the upper bound an LT term. Both are reversed for
        // deadline fields. A whitespace-only bound passes the emptiness check but adds no term.
        if (valueSearchModelDto.isRangeActive()) {
            elasticValueSearchModel.setRange(true);
            String from = valueSearchModelDto.getFrom();
            String to = valueSearchModelDto.getTo();
            if (StringUtils.isEmpty(to) && StringUtils.isEmpty(from)) {
                return null;
            }
            if (StringUtils.isNotBlank(to) && StringUtils.isNotBlank(from)) {
                ElasticSearchSingleTerm fromTerm = buildSingleTerm(from, type, subtype, ElasticSearchOperator.GT, deadline, onlyExactField, exactSearch, userName);
                ElasticSearchSingleTerm toTerm = buildSingleTerm(to, type, subtype, ElasticSearchOperator.LT, deadline, onlyExactField, exactSearch, userName);
                terms.add(fromTerm);
                terms.add(toTerm);
            } else if (StringUtils.isNotBlank(from)) {
                ElasticSearchSingleTerm fromTerm = buildSingleTerm(from, type, subtype, ElasticSearchOperator.GT, deadline, onlyExactField, exactSearch, userName);
                terms.add(fromTerm);
            } else if (StringUtils.isNotBlank(to)) {
                ElasticSearchSingleTerm toTerm = buildSingleTerm(to, type, subtype, ElasticSearchOperator.LT, deadline, onlyExactField, exactSearch, userName);
                terms.add(toTerm);
            }
        } else {
            if (CollectionUtils.isEmpty(searchValues) && StringUtils.isEmpty(searchValue)) {
                return null;
            }
            // A TEXTAREA value with ";" is treated as a list, e.g. "red;blue" becomes
            // ["red","blue"].
            if (Objects.nonNull(subtype) && subtype.equals(VariableType.TEXTAREA.name()) && StringUtils.isNotBlank(searchValue) && searchValue.contains(";")) {
                searchValues = Arrays.asList(searchValue.split(";"));
            }
            if (CollectionUtils.isNotEmpty(searchValues)) {
                // The values are joined with ";" so replaceTags runs once, then re-split with
                // empty parts dropped. Any ";" produced by replacement therefore splits into
                // further values.
                String searchCriteria = String.join(";", searchValues);
                String elasticUserReplacedValues = replaceTags(searchCriteria, onlyExactField, userName, type);
                List<String> searchValuesWithReplacedTags = Arrays.stream(elasticUserReplacedValues.split(";"))
                        .filter(StringUtils::isNotEmpty)
                        .collect(Collectors.toList());

                if (searchValuesWithReplacedTags.isEmpty()) {
                    return null;
                }
                searchValues = searchValuesWithReplacedTags;
                // termNumber is the index of the original value, shared by every term derived from
                // it (its words or expanded states).
                int termNumber = 0;
                for (String searchVal : searchValues) {
                    List<String> stateList = resolveStateType(searchVal, stateType);
                    boolean onlyExactFieldOnTermLevel = onlyExactField;

                    // For editable listboxes, a value found in the combo list is matched exactly.
                    // The first such match appends the keyword suffix to the model name, which
                    // then applies to all of this model's terms.
                    if (subtype != null && (subtype.equals(VariableType.LISTBOX_EDIT.name()) || subtype.equals(VariableType.LISTBOX_EDIT_NO_FILTER.name()))) {
                        onlyExactFieldOnTermLevel = Arrays.asList(valueSearchModelDto.getComboValues()).contains(searchVal);
                        if (!name.contains(KEYWORD) && onlyExactFieldOnTermLevel) {
                            name += getKeywordField();
                            elasticValueSearchModel.setName(name);
                        }
                    } else if (isDataChooserSubtype(subtype)) {
                        onlyExactFieldOnTermLevel = getDataChooserComboValues(valueSearchModelDto).contains(searchVal);
                        if (!name.contains(KEYWORD) && onlyExactFieldOnTermLevel) {
                            name += getKeywordField();
                            elasticValueSearchModel.setName(name);
                        }
                    }

                    buildStateTerms(stateList, valueSearchModelDto, deadline, onlyExactFieldOnTermLevel, terms, exactSearch, userName, termNumber);
                    termNumber++;
                }
            } else if (StringUtils.isNotBlank(searchValue)) {
                if (!exactSearch && !valueHasExact && isStringType) {
                    resolveTermWithSpaces(searchValue, type, subtype, deadline, onlyExactField, exactSearch, userName, terms, true, 0);
                } else {
                    ElasticSearchSingleTerm term = buildSingleTerm(searchValue, type, subtype, ElasticSearchOperator.EQ, deadline, onlyExactField, exactSearch, userName);
                    terms.add(term);
                }
            }
        }
        // REGEXP terms had their negation flag inverted in buildSingleTerm, so they land in the
        // list opposite to their leading "!".
        elasticValueSearchModel.setTerms(terms.stream().filter(term -> !term.isNegation()).collect(Collectors.toList()));
        elasticValueSearchModel.setNegatedTerms(terms.stream().filter(ElasticSearchSingleTerm::isNegation).collect(Collectors.toList()));
        return elasticValueSearchModel;
    }

    /**
     * True only for a one-element combo list holding exactly "ROLEUSERS" or "USERLIST".
     */
    private boolean isUserOrRoleList(String[] comboValues) {
        if (comboValues != null && comboValues.length == 1) {
            return comboValues[0].equals("ROLEUSERS") || comboValues[0].equals("USERLIST");
        }
        return false;
    }

    /**
     * Sorts picker values into ids and logins. Numbers, negated numbers and tagged values go to
     * ids; "<GROUP_" tags expand into usernames; anything else is a login. It produces no model
     * without values and at most one model per kind.
     */
    public List<ElasticValueSearchModel> buildUserPickerElasticSearchValues(String fieldName, ValueSearchModelDto valueSearchModelDto, String userName, boolean exactSearch) throws OmitWhenEmptyException {
        List<ElasticValueSearchModel> models = new ArrayList<>();
        String[] searchValues = valueSearchModelDto.getValues();
        List<String> userIds = new ArrayList<>();
        List<String> userLogins = new ArrayList<>();

        if (Objects.nonNull(searchValues) && searchValues.length > 0) {
            for (String searchValue : searchValues) {
                // Group tags, negated or not, expand to usernames through CoreTools. A leading "!"
                // is copied onto each expanded name.
                if (!searchValue.startsWith("<GROUP_") && !searchValue.startsWith("!<GROUP_")) {
                    try {
                        // Parsed only to test whether the value is numeric, e.g. "42" goes to ids
                        // and "jdoe" falls through to the checks below.
                        Long.valueOf(searchValue);
                        addUserIdOrSearchValue(searchValue, userIds, userName);

                    } catch (NumberFormatException numberFormatException) {
                        if (searchValueHaveTags(searchValue)) {
                            addUserIdOrSearchValue(searchValue, userIds, userName);
                        } else if (searchValue.startsWith("!") && CoreTools.isParseableToType(searchValue.substring(1), Long.class)) {
                            addUserIdOrSearchValue(searchValue, userIds, userName);

                        } else {
                            userLogins.add(searchValue);
                        }
                    }
                } else {
                    List<String> userNamesFromGroupTag = CoreTools.getUsernamesFromGroupSymbol(searchValue);
                    if (searchValue.startsWith("!")) {
                        userNamesFromGroupTag = userNamesFromGroupTag
                                .stream()
                                .map(userNameFromGroupTag -> "!" + userNameFromGroupTag)
                                .toList();
                    }
                    userLogins.addAll(userNamesFromGroupTag);
                }
            }

            // When both kinds are present, ids are turned into usernames, e.g. "42" to its login
            // and "!42" to "!" plus that login, and tagged values are kept as they are. Clearing
            // the ids means only the login model is built.
            if (CollectionUtils.isNotEmpty(userIds) && CollectionUtils.isNotEmpty(userLogins)) {
                userIds.forEach(userId -> {
                    if (searchValueHaveTags(userId)) {
                        userLogins.add(userId);
                    } else {
                        boolean negated = userId.startsWith("!");
                        userLogins.add(negated ? "!" + getUsernameById(userId.substring(1)) : getUsernameById(userId));

                    }
                });

                userIds = Collections.emptyList();
            }
            buildUserPickerSearchModel(userIds, fieldName + ".userId", valueSearchModelDto, userName, exactSearch, models);
            // Logins are matched on the username keyword sub-field; ids go to ".userId" above.
            buildUserPickerSearchModel(userLogins, fieldName + ".userName" + getKeywordField(), valueSearchModelDto, userName, exactSearch, models);
        }

        return models;
    }

    /**
     * Builds one model from a non-empty list. Each user becomes terms through buildStateTerms with
     * onlyExactField true and termNumber 0. Ignore case comes only from the form field here, not
     * from the system switch.
     */
    private void buildUserPickerSearchModel(List<String> users, String name, ValueSearchModelDto valueSearchModelDto, String userName,
                                            boolean exactSearch, List<ElasticValueSearchModel> models) throws OmitWhenEmptyException {
        if (CollectionUtils.isEmpty(users)) return;
        ElasticValueSearchModel elasticUserSearchModel = new ElasticValueSearchModel();
        List<ElasticSearchSingleTerm> userIdTerms = new ArrayList<>();
        elasticUserSearchModel.setName(name);
        elasticUserSearchModel.setIgnoreCase(valueSearchModelDto.getExtraValueSearchModel().isIgnoreCase());
        for (String user : users) {
            buildStateTerms(Collections.singletonList(user), valueSearchModelDto, false, true, userIdTerms, exactSearch, userName, 0);
        }
        elasticUserSearchModel.setTerms(userIdTerms.stream()
                .filter(term -> !term.isNegation())
                .collect(Collectors.toList()));
        elasticUserSearchModel.setNegatedTerms(userIdTerms.stream()
                .filter(ElasticSearchSingleTerm::isNegation)
                .collect(Collectors.toList()));
        models.add(elasticUserSearchModel);
    }

    /**
     * Turns each value into terms. A non-exact, unquoted STRING value is split into words when its
     * subtype is empty, STRING or TEXTAREA, or when it is an editable-listbox or data-chooser
     * value outside the combo values. Every other value becomes one EQ term tagged with
     * termNumber.
     */
    private void buildStateTerms(List<String> stateList, ValueSearchModelDto valueSearchModelDto, boolean deadline,
                                 boolean onlyExactField, List<ElasticSearchSingleTerm> terms, boolean exactSearch, String userName, int termNumber) throws OmitWhenEmptyException {
        for (String state : stateList) {
            boolean isStringType = valueSearchModelDto.getType().equals(VariableType.STRING.name());
            boolean subTypeIsNullOrStringOrTextarea = valueSearchModelDto.getSubType() == null ||
                     valueSearchModelDto.getSubType().equals(VariableType.STRING.name()) ||
                     valueSearchModelDto.getSubType().equals(VariableType.TEXTAREA.name());
            boolean isListBoxEditTypeAndNotOnList = valueSearchModelDto.getSubType() != null && (
                    valueSearchModelDto.getSubType().equals(VariableType.LISTBOX_EDIT.name()) ||
                            valueSearchModelDto.getSubType().equals(VariableType.LISTBOX_EDIT_NO_FILTER.name())) &&
                            !onlyExactField;
            boolean isDataChooserManualValue = isDataChooserSubtype(valueSearchModelDto.getSubType()) && !onlyExactField;
            // Values starting with a quote, or with "!" and then a quote, are never split into
            // words.
            boolean isNotInBrackets = !state.startsWith("\"") && !state.startsWith("!\"");
            if (!exactSearch && !isExactQuery(state, false) && isStringType && (subTypeIsNullOrStringOrTextarea || isListBoxEditTypeAndNotOnList || isDataChooserManualValue) && isNotInBrackets) {
                // Words are flagged as separate only for non-TEXTAREA values, e.g. "big red" on
                // STRING gives two terms with separateWords true, while on TEXTAREA the same two
                // terms have it false.
                boolean separatedWords =  state.contains(" ") && (Objects.isNull(valueSearchModelDto.getSubType()) || !valueSearchModelDto.getSubType().equals(VariableType.TEXTAREA.name()));
                resolveTermWithSpaces(state, valueSearchModelDto.getType(), valueSearchModelDto.getSubType(), deadline, onlyExactField, exactSearch, userName, terms, separatedWords, termNumber);
            } else {
                ElasticSearchSingleTerm term = buildSingleTerm(state, valueSearchModelDto.getType(), valueSearchModelDto.getSubType(),
                        ElasticSearchOperator.EQ, deadline, onlyExactField, exactSearch, userName);
                term.setTermNumber(termNumber);
                terms.add(term);
            }
        }
    }

    /**
     * Splits on single spaces and skips the empty pieces left by repeated spaces. A leading "!" on
     * the first word negates every word, e.g. "!foo bar" gives "!foo" and "!bar". All words share
     * termNumber.
     */
    public void resolveTermWithSpaces(String value, String type, String subtype, boolean deadline,
                                      boolean onlyExactField, boolean exactSearch, String userName,
                                      List<ElasticSearchSingleTerm> terms, boolean separatedWords, int termNumber) throws OmitWhenEmptyException {
        String[] splitValues = value.split(" ");
        boolean firstValueWithNegation = splitValues[0].startsWith("!");
        for (String splitValue : splitValues) {
            if (StringUtils.isEmpty(splitValue)) {
                continue;
            }

            if (firstValueWithNegation && !splitValue.startsWith("!")) {
                splitValue = "!" + splitValue;
            }
            ElasticSearchSingleTerm term = buildSingleTerm(splitValue, type, subtype, ElasticSearchOperator.EQ,
                    deadline, onlyExactField, exactSearch, userName);
            term.setSeparateWords(separatedWords);
            term.setTermNumber(termNumber);
            terms.add(term);
        }
    }

    /**
     * Drops the null that builders return for empty input.
     */
    private void addToModel(List<ElasticValueSearchModel> models, ElasticValueSearchModel model) {
        if (Objects.isNull(model)) {
            return;
        }
        models.add(model);
    }

    /**
     * Ignores null or empty lists, such as a picker with no values.
     */
    private void addListToModel(List<ElasticValueSearchModel> models, List<ElasticValueSearchModel> modelList) {
        if (CollectionUtils.isEmpty(modelList)) {
            return;
        }
        models.addAll(modelList);
    }

    /**
     * Without a state type, the value is passed through as a single entry. The default branch
     * cannot be reached with the two current constants.
     */
    public List<String> resolveStateType(String searchValue, StateType stateType) {
        if (Objects.isNull(stateType)) {
            return Collections.singletonList(searchValue);
        }
        switch (stateType) {
            case PROCESS_STATE:
                return resolveProcessState(searchValue);
            case ACTIVITY_STATE:
                return resolveActivityState(searchValue);
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Any value containing "open%" expands to RUNNING, NOT_STARTED and SUSPENDED; otherwise
     * ActivityState.getState maps the value to one state.
     */
    private List<String> resolveActivityState(String searchValue) {
        if (searchValue.contains("open%")) {
            return Arrays.asList(
                    ActivityState.RUNNING.name(),
                    ActivityState.NOT_STARTED.name(),
                    ActivityState.SUSPENDED.name()
            );
        }
        return Collections.singletonList(ActivityState.getState(searchValue).name());
    }

    /**
     * "closed.%" or "closed%" expands to COMPLETED, ABORTED and TERMINATED; otherwise
     * ProcessState.getState maps the value to one state.
     */
    private List<String> resolveProcessState(String searchValue) {
        if (searchValue.contains("closed.%") || searchValue.contains("closed%")) {
            return Arrays.asList(
                    ProcessState.COMPLETED.name(),
                    ProcessState.ABORTED.name(),
                    ProcessState.TERMINATED.name()
            );
        }
        return Collections.singletonList(ProcessState.getState(searchValue).name());
    }

    /**
     * Exact marker values give existence terms with no value. Otherwise a leading "!" is stripped
     * into the negation flag, "_" may become "?", the search type is chosen, and the value is
     * prepared using the subtype when one is set. For example, "!ab_c" on a non-exact string gives
     * negation true, WILDCARD and "*ab?c*".
     */
    public ElasticSearchSingleTerm buildSingleTerm(String value, String type, String subtype, ElasticSearchOperator operator,
                                                   boolean deadline, boolean onlyExactField, boolean exactSearch, String userName) throws OmitWhenEmptyException {
        if (EMPTY_VALUE_SEARCH.equals(value)) {
            ElasticSearchSingleTerm term = new ElasticSearchSingleTerm();
            term.setNegation(false);
            term.setElasticSearchOperator(resolveSearchOperator(deadline, operator));
            term.setElasticSearchType(ElasticSearchType.NOT_EXISTS);
            return term;
        } else if (NON_EMPTY_VALUE_SEARCH.equals(value)) {
            ElasticSearchSingleTerm term = new ElasticSearchSingleTerm();
            term.setNegation(false);
            term.setElasticSearchOperator(resolveSearchOperator(deadline, operator));
            term.setElasticSearchType(ElasticSearchType.REGEXP_EXISTS);
            return term;
        }
        ElasticSearchSingleTerm term = new ElasticSearchSingleTerm();
        boolean isNegation = value.startsWith("!");
        term.setNegation(isNegation);
        if (isNegation) {
            value = value.substring(1);
        }
        term.setElasticSearchOperator(resolveSearchOperator(deadline, operator));
        boolean isExactQuery = isExactQuery(value, exactSearch);
        // Underscore becomes the single-character wildcard "?" unless the field or the quoted
        // query only takes exact matches; the two empty-value markers are left untouched because
        // they contain "_" themselves.
        value = !(value.equals(NON_EMPTY_VALUE_SEARCH) || value.equals(EMPTY_VALUE_SEARCH)) && !onlyExactField && !isExactQuery ? value.replace("_", "?") : value; // replacing _ as ?
        ElasticSearchType elasticSearchType = resolveSearchType(value, isExactQuery, exactSearch, onlyExactField);
        // REGEXP terms carry the opposite negation flag, which decides which list
        // buildElasticValueSearchModel files them under.
        if (elasticSearchType.equals(ElasticSearchType.REGEXP)) {
            term.setNegation(!isNegation);
        }
        term.setElasticSearchType(elasticSearchType);
        // A non-empty subtype replaces the type for value preparation, so date or amount parsing
        // follows the subtype.
        if (StringUtils.isNotEmpty(subtype)) {
            type = subtype;
        }
        term.setValue(prepareSearchValue(value, type, isExactQuery, deadline, onlyExactField, exactSearch, userName));
        return term;
    }

    /**
     * For deadline fields, GT and LT are swapped because larger day counts map to earlier dates.
     * For example, "from 5 days" becomes LT now-minus-5-days; other operators pass through.
     */
    public ElasticSearchOperator resolveSearchOperator(boolean deadline, ElasticSearchOperator elasticSearchType) {
        if (!deadline) {
            return elasticSearchType;
        }
        if (!elasticSearchType.equals(ElasticSearchOperator.GT) && !elasticSearchType.equals(ElasticSearchOperator.LT)) {
            return elasticSearchType;
        }
        return elasticSearchType.equals(ElasticSearchOperator.GT) ? ElasticSearchOperator.LT : ElasticSearchOperator.GT;
    }

    /**
     * Checks run in order: quoted values give EXACT; a value containing an empty-value marker
     * gives REGEXP_EXISTS on exact-only fields, else REGEXP; values without "*" or "?" give EXACT
     * under global or field exactness; everything else is WILDCARD.
     */
    public ElasticSearchType resolveSearchType(String value, boolean isExactQuery, boolean exactSearch, boolean onlyExactField) {
        if (isExactQuery) return ElasticSearchType.EXACT;
        if (isEmptyValueSearch(value) && onlyExactField) return ElasticSearchType.REGEXP_EXISTS;
        if (isEmptyValueSearch(value)) return ElasticSearchType.REGEXP;
        if (!isWildCardSearch(value) && (exactSearch || isExactQuery || onlyExactField)) return ElasticSearchType.EXACT;
        return ElasticSearchType.WILDCARD;
    }

    /**
     * Converts a term value into the string sent to the search. Deadline day counts and dates
     * become epoch milliseconds, amounts get a dot decimal separator, and non-exact text is
     * wrapped in "*".
     */
    public String prepareSearchValue(String value, String type, boolean isExactQuery, boolean deadline,
                                     boolean onlyExactField, boolean exactSearch, String userName) throws OmitWhenEmptyException {
        if (deadline) {
            // The value must parse as a long day count; tag replacement is skipped for deadlines.
            // This conversion uses ZoneId.systemDefault directly rather than getDefaultZone.
            LocalDateTime deadlineDate = getNowDateTime().minusDays(Long.parseLong(value));
            return String.valueOf(deadlineDate.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
        }
        value = replaceTags(value, onlyExactField, userName, type);
        if (type.equals(VariableType.DATETIME.name()) || type.equals(VariableType.DATE.name())) {
            try {
                // Tries "yyyy-MM-dd HH:mm:ss", then "yyyy-MM-dd HH:mm". If both fail, the catch
                // parses a date-only "yyyy-MM-dd" value at the start of that day.
                DateTimeFormatter parser = new DateTimeFormatterBuilder()
                        .appendOptional(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        .appendOptional(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                        .toFormatter();
                LocalDateTime localDateTime = LocalDateTime.parse(value, parser);
                return String.valueOf(localDateTime.atZone(getDefaultZone()).toInstant().toEpochMilli());
            } catch (DateTimeParseException e) {
                LocalDate localDate = LocalDate.parse(value, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                return String.valueOf(localDate.atStartOfDay(getDefaultZone()).toInstant().toEpochMilli());
            }
        } else {
            if (type.equals(VariableType.AMOUNT.name()) || type.equals(VariableType.FLOAT.name())) {
                // A comma decimal separator becomes a dot, e.g. "1,5" becomes "1.5".
                value = value.replace(",", ".");
            }
            if (!exactSearch && !isExactQuery && !onlyExactField) {
                // Non-exact values are wrapped, e.g. "abc" becomes "*abc*", while a lone "*" stays
                // as it is.
                return value.equals("*") ? value : "*" + value + "*";
            } else if (isExactQuery) {
                // Quoted values lose their surrounding quotes.
                return getExactQueryValue(value);
            } else {
                return value;
            }
        }
    }

    /**
     * Public hook for the current time, in the zone returned by getDefaultZone.
     */
    public LocalDateTime getNowDateTime() {
        return LocalDateTime.now(getDefaultZone());
    }

    /**
     * Public hook for the zone used in date parsing and in getNowDateTime.
     */
    public ZoneId getDefaultZone() {
        return ZoneId.systemDefault();
    }

    /**
     * Restricts activities to the logged user's performer id. The empty type and subtype skip
     * USER_PICKER tag replacement, and onlyExactField true yields an EXACT term.
     */
    private ElasticValueSearchModel prepareOnlyMyTasksSearchModel(String userName, boolean exactSearch) throws OmitWhenEmptyException { // condition only for activity
        ElasticValueSearchModel elasticValueSearchModel = new ElasticValueSearchModel();
        List<ElasticSearchSingleTerm> terms = new ArrayList<>();
        elasticValueSearchModel.setName(ActivityField.PERFORMER_ID.getFieldName());
        Long userId = getUserIdByUsername(userName);
        terms.add(buildSingleTerm(userId.toString(), "", "", ElasticSearchOperator.EQ, false, true, exactSearch, userName));
        elasticValueSearchModel.setTerms(terms);
        return elasticValueSearchModel;
    }

    /**
     * One EQ term per state that ActivityState.isOpen accepts, all on the state field.
     */
    private ElasticValueSearchModel prepareOnlyTasksToOpenSearchModel(boolean exactSearch, String userName) throws OmitWhenEmptyException { // condition only for activity
        ElasticValueSearchModel elasticValueSearchModel = new ElasticValueSearchModel();
        List<ElasticSearchSingleTerm> terms = new ArrayList<>();
        elasticValueSearchModel.setName(ActivityField.STATE.getFieldName());
        for (ActivityState activityState : ActivityState.values()) {
            if (ActivityState.isOpen(activityState)) {
                terms.add(buildSingleTerm(activityState.name(), "", "", ElasticSearchOperator.EQ, false, true, exactSearch, userName));
            }
        }
        elasticValueSearchModel.setTerms(terms);
        return elasticValueSearchModel;
    }

    /**
     * Uses the empty-value marker, which buildSingleTerm turns into a NOT_EXISTS term on the
     * EMPTY_PERFORMER field.
     */
    private ElasticValueSearchModel prepareEmptyPerformerSearchModel(String userName, boolean exactSearch) throws OmitWhenEmptyException { // condition excluding for activity
        ElasticValueSearchModel elasticValueSearchModel = new ElasticValueSearchModel();
        List<ElasticSearchSingleTerm> terms = new ArrayList<>();
        elasticValueSearchModel.setName(ActivityField.EMPTY_PERFORMER.getFieldName());
        terms.add(buildSingleTerm("!*_*", "", "", ElasticSearchOperator.EQ, false, true, exactSearch, userName));
        elasticValueSearchModel.setTerms(terms);
        return elasticValueSearchModel;
    }

    /**
     * For exact-only USER_PICKER fields, "<USERNAME>" becomes the logged user's id. All values
     * then pass through CoreTools default handling, which may throw OmitWhenEmptyException.
     */
    public String replaceTags(String value, boolean onlyExactField, String userName, String type) throws OmitWhenEmptyException {
        if (onlyExactField && type.equals("USER_PICKER")) {
            if (value.contains("<USERNAME>")) {
                value = value.replace("<USERNAME>", getUserIdByUsername(userName).toString());
            }
        }
        return setValueForDefaults(value, userName);
    }

    /**
     * Returns null when the static cache has not been set.
     */
    public Long getUserIdByUsername(String userName) {
        if (Objects.isNull(userIdCache)) {
            return null;
        }
        return userIdCache.getUserIdByUsername(userName);
    }

    /**
     * The id is parsed as a Long, so a non-numeric id throws NumberFormatException.
     */
    public String getUsernameById(String id) {
        if (Objects.isNull(userIdCache)) {
            return null;
        }
        return userIdCache.getUsernameById(Long.valueOf(id));
    }

    public String setValueForDefaults(String value, String userName) throws OmitWhenEmptyException {
        return CoreTools.setValuesForDefaults(value, userName);
    }

    /**
     * Substring check, and because the empty marker contains the non-empty marker, the first test
     * matches both.
     */
    private boolean isEmptyValueSearch(String value) {
        return value.contains(NON_EMPTY_VALUE_SEARCH) || value.contains(EMPTY_VALUE_SEARCH);
    }

    /**
     * Matches "*" and "?", including a "?" that buildSingleTerm substituted for "_".
     */
    private boolean isWildCardSearch(String value) {
        return value.contains("*") || value.contains("?");
    }

    /**
     * True for a quoted value with at least one character inside, e.g. "\"a\"", but not for two
     * quotes alone. It is never true while exactSearch is on.
     */
    boolean isExactQuery(String value, boolean exactSearch) {
        return !exactSearch && StringUtils.isNotEmpty(value) && value.startsWith("\"")
                && value.endsWith("\"") && value.length() > 2;
    }

    /**
     * Removes one surrounding pair of quotes if both are present; otherwise it returns the value
     * unchanged.
     */
    String getExactQueryValue(String value) {
        return value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    /**
     * Appends the locale's language, e.g. "name" with a German locale gives "name.de".
     */
    public String resolveLanguageField(String fieldName, Locale locale) {
        return fieldName + "." + locale.getLanguage();
    }

    public String resolveKeyLanguageField(String fieldName) {
        return fieldName + ".key";
    }

    /**
     * Only checks that both "<" and ">" appear somewhere, in any order.
     */
    public boolean searchValueHaveTags(String searchValue) {
        return searchValue.contains("<") && searchValue.contains(">");
    }

    /**
     * Replaces "<USERNAME>" with the logged user's id when the cache knows the user. It then tries
     * the whole value as a username; a non-null, non-zero id replaces it, otherwise the value is
     * kept, e.g. "42" stays "42".
     */
    private void addUserIdOrSearchValue(String searchValue, List<String> userIds, String userName) {
        if (searchValue.contains("<USERNAME>")) {
            Long userIdByUsername = getUserIdByUsername(userName);
            if (userIdByUsername != null) {
                searchValue = searchValue.replace("<USERNAME>", userIdByUsername.toString());
            }
        }
        Long userIdByUsername = getUserIdByUsername(searchValue);
        userIds.add(userIdByUsername != null && !userIdByUsername.equals(0L) ? userIdByUsername.toString() : searchValue);
    }

    /**
     * True for DATA_CHOOSER and TEXTAREA_DATA_CHOOSER; null gives false.
     */
    private boolean isDataChooserSubtype(String subtype) {
        return VariableType.DATA_CHOOSER.name().equals(subtype) || VariableType.TEXTAREA_DATA_CHOOSER.name().equals(subtype);
    }

    /**
     * Empty when there is no data-chooser configuration or it has no combo values.
     */
    private List<String> getDataChooserComboValues(ValueSearchModelDto valueSearchModelDto) {
        if (valueSearchModelDto.getDataChooserConfig() != null && valueSearchModelDto.getDataChooserConfig().getDataChooserComboValues() != null) {
             return Arrays.asList(valueSearchModelDto.getDataChooserConfig().getDataChooserComboValues());
        }
         return Collections.emptyList();
    }

    /**
     * Selects the state expansion applied to each value in resolveStateType.
     */
    public enum StateType {
        PROCESS_STATE, ACTIVITY_STATE
    }
}

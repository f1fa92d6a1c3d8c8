/*
 * Builds the search form model sent to the web layer, either from a JSON or DTO model that only
 * needs type data filled in, or from the array of advanced search form entries. Both paths first
 * load every data field of the process definition inside a Shark transaction into a map keyed by
 * field id, holding translated name, type, subtype, array flag and list values. Variables missing
 * from that map are dropped, and the rest take their name and type information from it. Fixed
 * slots of the entry array map to activity and process detail criteria, and slots from 20 on hold
 * process variables. The entry builders overwrite the type of fixed slots in place, and with
 * Elasticsearch enabled they also rewrite performer and initiator values to user ids.
 */
package com.valdador.pwfl.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.SearchMode;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserIdCache;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.DateType;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtraValueSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtrasSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessVariablesSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.SearchFormVariableDefinitionDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose dependencies are injected through the Lombok-generated constructor over the
 * final fields. It keeps no per-call state, so every result is built from the arguments and from
 * the XPDL data loaded for each call.
 */
@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class SearchFormModelBuilder {

    /**
     * Supplies the Shark transaction that the XPDL process lookup runs in.
     */
    private final TransactionWrapper transactionWrapper;
    private final VariableTypeResolver variableTypeResolver;
    /**
     * Maps a username to a user id. A result of 0 is treated as an unknown user.
     */
    private final UserIdCache userIdCache;
    /**
     * Together with the ELASTIC_ENABLED system property, decides whether user names in the
     * performer and initiator criteria are converted to ids.
     */
    private final ElasticConfig elasticConfig;
    /**
     * Gates the DATA_CHOOSER subtype behind an experimental feature flag.
     */
    private final Experimental experimental;

    /**
     * Parses with a new ObjectMapper on each call. Malformed JSON or unknown structure surfaces as
     * JsonProcessingException before any process lookup is done.
     */
    public SearchFormModelDto buildSearchFormModelWithTypeInfo(String searchFormModel) throws JsonProcessingException {
        SearchFormModelDto searchFormModelDto = new ObjectMapper().readValue(searchFormModel, SearchFormModelDto.class);
        return getSearchFormModelDtoWithType(searchFormModelDto);
    }

    public SearchFormModelDto buildSearchFormModelWithTypeInfo(SearchFormModelDto searchFormModelDto) {
        return getSearchFormModelDtoWithType(searchFormModelDto);
    }

    @NotNull
    private SearchFormModelDto getSearchFormModelDtoWithType(SearchFormModelDto searchFormModelDto) {
        String processDefId = searchFormModelDto.getProcessVariablesSearchModel().getProcessDefinitionId();
        Map<String, VariableWithType> variablesWithTypes = getVariablesWithTypeForProcess(processDefId);

        // Each stored variable is looked up by id in the current definition. Example: stored ids
        // [a, b] where only a still exists yields a list holding just a, with the name and value
        // type fields of a overwritten.
        var variables = searchFormModelDto.getProcessVariablesSearchModel().getVariables().stream()
                .map(variable -> {
                    VariableWithType variableWithType = variablesWithTypes.get(variable.getId());
                    if (!variableExistsInNewestPackageVersion(variableWithType)) {
                        return null;
                    }
                    variable.setName(variableWithType.getName());
                    var value = variable.getValue();
                    value.setType(variableWithType.getType());
                    value.setSubType(variableWithType.getSubType());
                    value.setArray(variableWithType.isArray());
                    value.setComboValues(variableWithType.getListValues());
                    return variable;
                })
                .filter(Objects::nonNull)
                .toList();

        // Replaces the list instead of editing it, because entries were filtered out.
        // Stream.toList gives an unmodifiable list, so later callers cannot add to it.
        searchFormModelDto.getProcessVariablesSearchModel().setVariables(variables);
        return searchFormModelDto;
    }

    /**
     * A null lookup result means the id is not a data field of the definition loaded for the
     * current process definition id.
     */
    private static boolean variableExistsInNewestPackageVersion(VariableWithType variableWithType) {
        return variableWithType != null;
    }

    /**
     * Slot 17 holds the process definition id, and the same id is read again when the variables
     * model is built. The detail builders change the type of the fixed slots in the given array,
     * so the caller's entries are modified.
     */
    public SearchFormModelDto buildSearchFormModel(AdvanceVariableForm[] advanceVariableForm) {
        String processDefId = advanceVariableForm[17].getValue();
        Map<String, VariableWithType> variablesWithTypes = getVariablesWithTypeForProcess(processDefId);
        SearchFormModelDto searchFormModelDto = new SearchFormModelDto();
        searchFormModelDto.setActivityDetailsSearchModel(buildActivityDetailsSearchModelDto(advanceVariableForm));
        searchFormModelDto.setProcessDetailsSearchModel(buildProcessDetailsSearchModelDto(advanceVariableForm));
        searchFormModelDto.setProcessVariablesSearchModel(buildProcessVariablesSearchModelDto(advanceVariableForm, variablesWithTypes));
        return searchFormModelDto;
    }

    /**
     * Returns Object, yet the value is either a filled VariableWithType or null when the workflow
     * process has no data field with that name. Nulls are filtered out by the caller.
     */
    private Object toVariableWithType(WorkflowProcess workflowProcess, String rawVariableName, I18Nxpdl translator, com.talrarex.parser.wrapper.Process process) {
        DataField dataField = workflowProcess.getDataField(rawVariableName);
        if (dataField != null) {
            var variableWithType = new VariableWithType();
            variableWithType.setId(dataField.getId());
            // The display name is the translation of the XPDL key built for this data field in the
            // current locale.
            String translationKey = process.forDataField(dataField.getId()).getKey();
            String translatedName = translator.getStringSilent(translationKey);
            variableWithType.setName(translatedName);
            org.enhydra.shark.xpdl.elements.DataType dataType = dataField.getDataType();
            // The type starts as the XPDL basic type. extractSubtype may replace it with DATE.
            variableWithType.setType(dataType.getDataTypes().getBasicType().getType());
            ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();
            // Subtype runs before list values, and both read the same extended attributes.
            extractSubtype(variableWithType, variableExtendedAttributes, dataField, dataType);
            extractListValues(variableWithType, variableExtendedAttributes);
            return variableWithType;
        }

        return null;
    }

    /**
     * A VALUES attribute holds the list entries separated by newlines. Example: a value of
     * it's<newline>no becomes the two entries it\'s and no.
     */
    private void extractListValues(VariableWithType variableWithType, ExtendedAttributes variableExtendedAttributes) {
        if (variableExtendedAttributes.containsElement("VALUES")) {
            ExtendedAttribute attribute = variableExtendedAttributes.getFirstExtendedAttributeForName("VALUES");
            String values = attribute.getVValue();
            // escape single quotes, one list value per line
            String[] valuesArray = values.replaceAll("\'", "\\\\\'").split("\n");
            variableWithType.setListValues(valuesArray);
        }
    }

    /**
     * The result is filled through a local map captured by the lambda, because the work must run
     * inside the Shark transaction. A blank id skips the lookup and returns an empty map.
     */
    private Map<String, VariableWithType> getVariablesWithTypeForProcess(String processDefinitionId) {
        Map<String, VariableWithType> variablesWithTypes = new HashMap<>();
        transactionWrapper.doInSharkTransaction((TransactionWrapper.SharkRunnable) transaction -> {
            if (StringUtils.isNotBlank(processDefinitionId)) {
                // The workflow process and its package are both resolved from the same definition
                // id. The package id is needed only to build the translation key prefix.
                WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefinitionId);

                org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance()
                        .getPackageByProcessDefinitionId(processDefinitionId);
                I18Nxpdl translator = new I18Nxpdl(LocaleContextHolder.getLocale());
                com.talrarex.parser.wrapper.Process process = XpdlKey.forPackage(processPackage.getId()).forProcess(processDefinitionId);

                // Keys of all variables of the process are resolved as data field names.
                // Collectors.toMap throws IllegalStateException if two results share an id.
                variablesWithTypes.putAll((Map) workflowProcess.getAllVariables().keySet()
                        .stream()
                        .map(key -> toVariableWithType(workflowProcess, (String) key, translator, process))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toMap(VariableWithType::getId, Function.identity())));
            }
        });
        return variablesWithTypes;
    }

    /**
     * The array flag is always set first. Only one of the following branches applies, in this
     * order of precedence: an explicit SUBTYPE attribute, then the data chooser flag, then a
     * STRING basic type that the resolver guesses to be an array.
     */
    private void extractSubtype(VariableWithType variableWithType, ExtendedAttributes variableExtendedAttributes,
                                DataField dataField, org.enhydra.shark.xpdl.elements.DataType dataType) {
        variableWithType.setArray(variableTypeResolver.isArrayType(dataField));
        if (variableExtendedAttributes.containsElement("SUBTYPE")) {
            ExtendedAttribute attribute = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
            // A SUBTYPE of DATE on a field the resolver sees as DateType is promoted to the main
            // type DATE and leaves the subtype unset. Any other SUBTYPE value is copied as the
            // subtype.
            if (attribute.getVValue().equals("DATE") && variableTypeResolver.guessType(dataField) instanceof DateType) {
                variableWithType.setType("DATE");
            } else {
                variableWithType.setSubType(attribute.getVValue());
            }

        } else if (experimental.hasFeature(ExperimentalFeature.DATA_CHOOSER_SEARCH_VARIABLE)
                && ExtAttrUtils.hasExtAttr(variableExtendedAttributes, "DATA_CHOOSER")) {
            variableWithType.setSubType("DATA_CHOOSER");
        } else if (dataType.getDataTypes().getBasicType().getType().equals("STRING")
                && variableTypeResolver.guessType(dataField) instanceof ArrayType) {
            variableWithType.setSubType("STRING");
        }
    }

    /**
     * Slots 9 to 14 and 18 carry activity criteria. Their types are fixed here because
     * populateValueSearchModelDto copies the entry type into the value model and uses it to decide
     * range mode.
     */
    private ActivityDetailsSearchModelDto buildActivityDetailsSearchModelDto(AdvanceVariableForm[] advanceVariableForm) {
        // fixed value types for mapping to ValueSearchModelDto
        advanceVariableForm[9].setType("STRING");
        advanceVariableForm[10].setType("LISTBOX");
        advanceVariableForm[11].setType("STRING");
        advanceVariableForm[12].setType("DATETIME");
        advanceVariableForm[13].setType("DATETIME");
        advanceVariableForm[14].setType("INTEGER");
        advanceVariableForm[18].setType("STRING");

        ActivityDetailsSearchModelDto activityDetailsSearchModelDto = new ActivityDetailsSearchModelDto();
        activityDetailsSearchModelDto.setName(populateValueSearchModelDto(advanceVariableForm[9], false));
        activityDetailsSearchModelDto.setState(populateValueSearchModelDto(advanceVariableForm[10], false));
        // The performer conversion runs only when both the Elastic config and the system property
        // are enabled. Otherwise the raw value and the STRING type are kept.
        if (elasticConfig.isEnabled() && SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED)) {
            if (StringUtils.isNotBlank(advanceVariableForm[11].getValue())) {
                String performers = advanceVariableForm[11].getValue();
                List<String> performersIds = new LinkedList<>();
                // Each semicolon-separated part that parses as a long is kept as is. Other parts
                // are looked up as usernames. Example: 12;admin becomes 12;<id of admin> when the
                // cache knows admin, and stays 12;admin when it returns 0.
                for (String performer : performers.split(";")) {
                    try {
                        Long.valueOf(performer);
                        performersIds.add(performer);
                    } catch (NumberFormatException ex) {
                        Long userIdByUsername = userIdCache.getUserIdByUsername(performer);
                        if (userIdByUsername != 0L) {
                            performersIds.add(userIdByUsername.toString());
                        } else {
                            performersIds.add(performer);
                        }
                    }
                }
                advanceVariableForm[11].setValue(performersIds.stream().collect(Collectors.joining(";")));
                // Set only after conversion, so the USER_PICKER type appears only when the Elastic
                // branch ran on a non-blank value.
                advanceVariableForm[11].setType("USER_PICKER");

            }
        }
        activityDetailsSearchModelDto.setPerformer(populateValueSearchModelDto(advanceVariableForm[11], false));
        // Created and finished dates and the deadline days are forced into range mode, so both
        // from and to are used even for the INTEGER deadline.
        activityDetailsSearchModelDto.setCreatedDate(populateValueSearchModelDto(advanceVariableForm[12], true));
        activityDetailsSearchModelDto.setFinishedDate(populateValueSearchModelDto(advanceVariableForm[13], true));
        activityDetailsSearchModelDto.setDeadlineTimeDays(populateValueSearchModelDto(advanceVariableForm[14], true));
        // Slots 15 and 16 are checkbox values, true only for the exact string on.
        activityDetailsSearchModelDto.setOnlyActivitiesToOpen(resolveBooleanValue(advanceVariableForm[15].getValue()));
        activityDetailsSearchModelDto.setOnlyMyActivities(resolveBooleanValue(advanceVariableForm[16].getValue()));
        activityDetailsSearchModelDto.setDeadlineName(populateValueSearchModelDto(advanceVariableForm[18], false));
        return activityDetailsSearchModelDto;
    }

    /**
     * Slots 0 to 4 and 6 to 8 carry process criteria, with their types fixed in the same way as
     * the activity slots. Slot 5 is not read here.
     */
    private ProcessDetailsSearchModelDto buildProcessDetailsSearchModelDto(AdvanceVariableForm[] advanceVariableForm) {
        // fixed value types for mapping to ValueSearchModelDto
        advanceVariableForm[0].setType("LISTBOX");
        advanceVariableForm[1].setType("STRING");
        advanceVariableForm[2].setType("STRING");
        advanceVariableForm[3].setType("STRING");
        advanceVariableForm[4].setType("LISTBOX");
        advanceVariableForm[6].setType("DATETIME");
        advanceVariableForm[7].setType("DATETIME");
        advanceVariableForm[8].setType("INTEGER");

        ProcessDetailsSearchModelDto processDetailsSearchModelDto = new ProcessDetailsSearchModelDto();
        processDetailsSearchModelDto.setProcessDefinitionId(populateValueSearchModelDto(advanceVariableForm[0], false));
        processDetailsSearchModelDto.setName(populateValueSearchModelDto(advanceVariableForm[1], false));
        processDetailsSearchModelDto.setDescription(populateValueSearchModelDto(advanceVariableForm[2], false));
        if (elasticConfig.isEnabled() && SystemProperties.getBoolean(DefinedSystemParameter.ELASTIC_ENABLED)) {
            if (StringUtils.isNotBlank(advanceVariableForm[3].getValue())) {
                String initiators = advanceVariableForm[3].getValue();
                List<String> inititatorsIds = new LinkedList<>();
                // Same conversion as for performers: numeric parts are kept, known usernames
                // become ids, and unknown ones are kept unchanged.
                for (String initiator : initiators.split(";")) {
                    try {
                        Long.valueOf(initiator);
                        inititatorsIds.add(initiator);
                    } catch (NumberFormatException ex) {
                        Long userIdByUsername = userIdCache.getUserIdByUsername(initiator);
                        if (userIdByUsername != 0L) {
                            inititatorsIds.add(userIdByUsername.toString());
                        } else {
                            inititatorsIds.add(initiator);
                        }
                    }
                }
                advanceVariableForm[3].setValue(inititatorsIds.stream().collect(Collectors.joining(";")));
                advanceVariableForm[3].setType("USER_PICKER");
            }
        }
        processDetailsSearchModelDto.setInitiator(populateValueSearchModelDto(advanceVariableForm[3], false));
        processDetailsSearchModelDto.setState(populateValueSearchModelDto(advanceVariableForm[4], false));
        processDetailsSearchModelDto.setCreatedDate(populateValueSearchModelDto(advanceVariableForm[6], true));
        processDetailsSearchModelDto.setFinishedDate(populateValueSearchModelDto(advanceVariableForm[7], true));
        processDetailsSearchModelDto.setDeadlineTimeDays(populateValueSearchModelDto(advanceVariableForm[8], true));
        return processDetailsSearchModelDto;
    }

    /**
     * Without a process definition id the model keeps the blank id and an empty variable list, and
     * the one-row flag is left unset.
     */
    private ProcessVariablesSearchModelDto buildProcessVariablesSearchModelDto(AdvanceVariableForm[] advanceVariableForm, Map<String, VariableWithType> variablesWithTypes) {
        ProcessVariablesSearchModelDto processVariablesSearchModelDto = new ProcessVariablesSearchModelDto();
        String processDefinitionId = advanceVariableForm[17].getValue();
        processVariablesSearchModelDto.setProcessDefinitionId(processDefinitionId);
        List<VariableSearchModelDto> variables = new ArrayList<>();
        if (StringUtils.isNotBlank(processDefinitionId)) {
            // Slot 19 may be null, and then the flag is false.
            processVariablesSearchModelDto.setShowResultsInOneRow(advanceVariableForm[19] != null && resolveBooleanValue(advanceVariableForm[19].getValue()));
            // Entries from index 20 to the end are variables. Null slots and names that are not
            // data fields of the current definition are skipped.
            for (int i = 20; i < advanceVariableForm.length; i++) {
                AdvanceVariableForm variable = advanceVariableForm[i];
                if (variable != null) {
                    VariableWithType newestProcessVersionVariable = variablesWithTypes.get(variable.getName());
                    if (newestProcessVersionVariable != null) {
                        variables.add(populateVariableSearchModelDto(variable, newestProcessVersionVariable));
                    }
                }
            }
        }
        processVariablesSearchModelDto.setVariables(variables);
        return processVariablesSearchModelDto;
    }

    /**
     * Slots 0 and 1 of this separate array hold the attached documents options. A null slot still
     * yields a value model with an empty extra model, so neither field of the result is ever null.
     */
    public ExtrasSearchModelDto buildExtrasSearchModelDto(AdvanceVariableForm[] advanceVariableForm) {
        ExtrasSearchModelDto extrasSearchModelDto = new ExtrasSearchModelDto();
        ValueSearchModelDto showAttachedDocuments = new ValueSearchModelDto();
        showAttachedDocuments.setExtraValueSearchModel(new ExtraValueSearchModelDto());

        ValueSearchModelDto allowAttachedDocuments = new ValueSearchModelDto();
        allowAttachedDocuments.setExtraValueSearchModel(new ExtraValueSearchModelDto());

        if (advanceVariableForm[0] != null) {
            showAttachedDocuments = populateValueSearchModelDto(advanceVariableForm[0], false);
        }

        if (advanceVariableForm[1] != null) {
            allowAttachedDocuments = populateValueSearchModelDto(advanceVariableForm[1], false);
        }

        extrasSearchModelDto.setShowAttachedDocuments(showAttachedDocuments);
        extrasSearchModelDto.setAllowAttachDocuments(allowAttachedDocuments);

        return extrasSearchModelDto;
    }

    /**
     * Value, from and to are copied directly, and the semicolon split happens only for non-blank
     * input. Example: a;b gives values [a, b], with value and from both equal to a;b. Range mode
     * is forced, or taken from the search mode and the entry type with an empty subtype.
     */
    private ValueSearchModelDto populateValueSearchModelDto(AdvanceVariableForm advanceVariableForm, boolean forceRangeActive) {
        ValueSearchModelDto valueSearchModelDto = new ValueSearchModelDto();
        String value = advanceVariableForm.getValue();
        valueSearchModelDto.setValue(value);
        if (StringUtils.isNotBlank(value)) {
            valueSearchModelDto.setValues(advanceVariableForm.getValue().split(";"));
        }
        valueSearchModelDto.setFrom(value);
        valueSearchModelDto.setTo(advanceVariableForm.getValue2());
        valueSearchModelDto.setRangeActive(forceRangeActive || isRangeMode(advanceVariableForm.getSearchMode(), advanceVariableForm.getType(), ""));
        valueSearchModelDto.setType(advanceVariableForm.getType());
        ExtraValueSearchModelDto extraValueSearchModelDto = new ExtraValueSearchModelDto();
        String position = advanceVariableForm.getPosition();
        // A non-numeric position makes Integer.valueOf throw NumberFormatException. A null
        // position leaves both positions null.
        Integer variableDisplayPosition = position != null ? Integer.valueOf(position) : null;
        extraValueSearchModelDto.setPosition(variableDisplayPosition);
        extraValueSearchModelDto.setFilterPosition(variableDisplayPosition);
        extraValueSearchModelDto.setIgnoreCase(resolveBooleanValue(advanceVariableForm.getUpperCase()));
        extraValueSearchModelDto.setShowColumn(resolveBooleanValue(advanceVariableForm.getActive()));
        extraValueSearchModelDto.setShowFilter(resolveBooleanValue(advanceVariableForm.getShowFilter()));
        extraValueSearchModelDto.setDisableFilter(resolveBooleanValue(advanceVariableForm.getDisableFilter()));
        // The sort type string is passed through as the sort direction without checks.
        extraValueSearchModelDto.setSortDirection(advanceVariableForm.getSortType());
        valueSearchModelDto.setExtraValueSearchModel(extraValueSearchModelDto);

        return valueSearchModelDto;
    }

    /**
     * Creates a blank criterion for a newly added variable: no value, no range, a fixed position
     * of 999 and its column shown. Type, subtype and array flag are copied from the definition.
     */
    public VariableSearchModelDto fromSearchFormVariableDefinitionDto(SearchFormVariableDefinitionDto searchFormVariableDefinitionDto) {
        VariableSearchModelDto variableSearchModelDto = new VariableSearchModelDto();

        variableSearchModelDto.setId(searchFormVariableDefinitionDto.getId());
        variableSearchModelDto.setName(searchFormVariableDefinitionDto.getName());

        ValueSearchModelDto valueSearchModelDto = new ValueSearchModelDto();
        valueSearchModelDto.setType(searchFormVariableDefinitionDto.getRawType());
        valueSearchModelDto.setSubType(searchFormVariableDefinitionDto.getRawSubType());
        valueSearchModelDto.setArray(searchFormVariableDefinitionDto.getIsArray());

        ExtraValueSearchModelDto extraValueSearchModelDto = new ExtraValueSearchModelDto();
        extraValueSearchModelDto.setPosition(999);
        extraValueSearchModelDto.setShowColumn(true);
        valueSearchModelDto.setExtraValueSearchModel(extraValueSearchModelDto);

        variableSearchModelDto.setValue(valueSearchModelDto);


        return variableSearchModelDto;
    }

    /**
     * The id comes from the form entry name, while the display name comes from the current
     * definition.
     */
    private VariableSearchModelDto populateVariableSearchModelDto(AdvanceVariableForm advanceVariableForm, VariableWithType newestProcessVersionVariable) {
        VariableSearchModelDto variableSearchModelDto = new VariableSearchModelDto();
        variableSearchModelDto.setId(advanceVariableForm.getName());
        variableSearchModelDto.setName(newestProcessVersionVariable.getName());

        // Type, subtype and range mode set by the shared populate step are overwritten with values
        // from the current definition, so a stale form type cannot decide range mode.
        ValueSearchModelDto valueSearchModelDto = populateValueSearchModelDto(advanceVariableForm, false);
        String type = newestProcessVersionVariable.getType();
        valueSearchModelDto.setType(type);
        String subType = newestProcessVersionVariable.getSubType();
        valueSearchModelDto.setSubType(subType);
        valueSearchModelDto.setArray(newestProcessVersionVariable.isArray());
        boolean isRangeActive = isRangeMode(advanceVariableForm.getSearchMode(), type, subType);
        valueSearchModelDto.setRangeActive(isRangeActive);
        variableSearchModelDto.setValue(valueSearchModelDto);

        return variableSearchModelDto;
    }

    /**
     * Dates always count as a range. Example: type STRING with subtype DATE gives true. Otherwise
     * only the RANGE search mode does, compared case-sensitively with the enum name, and
     * searchMode must be non-null.
     */
    private boolean isRangeMode(String searchMode, String type, String subType) {
        boolean isDateType = StringUtils.equalsIgnoreCase(type, "DATETIME") || StringUtils.equalsIgnoreCase(type, "DATE")
                || StringUtils.equalsIgnoreCase(subType, "DATETIME") || StringUtils.equalsIgnoreCase(subType, "DATE");
        return isDateType || searchMode.equals(SearchMode.RANGE.toString());
    }

    private boolean resolveBooleanValue(String value) {
        return StringUtils.isNotBlank(value) && value.equals("on");
    }

    /**
     * Holds one data field as read from XPDL, keyed by its id in the lookup map. The Lombok getter
     * for isArray is named isArray, as used by the callers.
     */
    @Getter
    @Setter
    private static class VariableWithType {
        private String id;
        private String name;
        private String type;
        private String subType;
        private boolean isArray;
        /**
         * Set only when a VALUES attribute exists, so it stays null otherwise and null is passed
         * on as the combo values.
         */
        private String[] listValues;
    }

}

/*
 * Rebuilds a search form model from a view's stored variable rows. Rows flagged as extra fill two
 * fixed slots, one for the documents-preview option and one for the documents-attach option. Other
 * named rows become variable forms keyed by display position: known header fields take fixed slots
 * 0 to 19, and remaining variables follow from 20 in row order. When a procDefId row carries a
 * value, its process definition supplies translated labels and data types. The ordered forms and
 * the extras are then passed to the form model builder.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.web.search.model.ExtrasSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
public class ViewVariablesToSearchModelMapper {

    private final SearchFormModelBuilder searchFormModelBuilder;
    private final SystemPropertiesBean systemPropertiesBean;

    public SearchFormModelDto map(List<AdvanceSearchVariableTable> searchVariables) {
        // Variables are sorted by their position in the search form
        SortedMap<Integer /*position*/, AdvanceVariableForm> searchVariable = new TreeMap<>();
        // Slot 0 holds the documents-preview extra and slot 1 the documents-attach extra. Extras
        // with any other name are dropped, and a missing extra leaves its slot null.
        AdvanceVariableForm[] searchExtras = new AdvanceVariableForm[2];
        Map<String, Integer> headersWithPositions = getHeadersWithPositions();

        // The first non-blank value of a row named procDefId becomes the process definition id.
        // Without such a value, no labels or data types are looked up.
        Optional<String> processDefinitionId = searchVariables.stream()
                .filter(Objects::nonNull)
                .filter(var -> StringUtils.isNotBlank(var.getName()) && var.getName().equals("procDefId"))
                .map(AdvanceSearchVariableTable::getValue)
                .filter(StringUtils::isNotBlank)
                .findFirst();

        WorkflowProcess wp = null;
        org.enhydra.shark.xpdl.elements.Package pack = null;
        if (processDefinitionId.isPresent()) {
            // The package is kept because its id is part of each data field's translation key
            // below.
            pack = SharkFunctions.getPackageManager().getPackageByProcessDefinitionId(processDefinitionId.get());
            wp = pack.getWorkflowProcess(processDefinitionId.get());
        }

        // Process variables are placed after the header fields, which take positions 0-19
        int processVariablesIndex = 19;
        I18Nxpdl xpdl = new I18Nxpdl();

        for (AdvanceSearchVariableTable advSearchVariable : searchVariables) {
            log.debug("Readed from DB:" + advSearchVariable.getName() + ", "
                    + advSearchVariable.getActive() + ", "
                    + advSearchVariable.getValue() + ", "
                    + advSearchVariable.getValue2() + ", "
                    + advSearchVariable.getSortType() + ", "
                    + advSearchVariable.getPosition() + ","
                    + advSearchVariable.getUppercase() + ","
                    + advSearchVariable.getSearchMode());

            // An extra keeps only its active flag, its position and its name without the "extra-"
            // prefix. For example, extra-process-search-documents-attach becomes
            // process-search-documents-attach in slot 1. Extras never enter the positional map.
            if (advSearchVariable.isExtra()) {
                AdvanceVariableForm extra = new AdvanceVariableForm();
                String extraName = advSearchVariable.getName().replace("extra-", "");

                extra.setActive(advSearchVariable.getActive());
                extra.setName(extraName);
                extra.setPosition(advSearchVariable.getPosition());

                if (extraName.equals("process-search-documents-preview")) {
                    searchExtras[0] = extra;
                } else if (extraName.equals("process-search-documents-attach")) {
                    searchExtras[1] = extra;
                }
                continue;
            }

            String variableName = advSearchVariable.getName();
            // Rows with a blank name are skipped and use up no position.
            if (StringUtils.isNotBlank(variableName)) {
                Integer headerVariablePosition = headersWithPositions.get(variableName);
                // A header name gets its fixed slot; any other name takes the next slot from 20
                // upward. For example, procName goes to 1, while two process variables read in
                // that order go to 20 and 21. Because the map is keyed by this value, a second row
                // for the same header name replaces the first.
                int position = headerVariablePosition != null ? headerVariablePosition : ++processVariablesIndex;

                AdvanceVariableForm advanceVariableForm = new AdvanceVariableForm();
                String variableType = null;

                // Translated name should be extracted from process definition
                String variableTranslatedName = null;
                // The label and type stay null when no definition was found or the name is not a
                // data field of that process.
                if (wp != null) {
                    DataField dataField = wp.getDataField(variableName);
                    if (dataField != null) {
                        variableTranslatedName = xpdl.getString(XpdlKey.forPackage(pack.getId())
                                .forProcess(processDefinitionId.get())
                                .forDataField(variableName)
                                .getKey());

                        DataType dtType = dataField.getDataType();
                        // This basic type name is passed to resolveSearchMode, where INTEGER or
                        // FLOAT makes range mode the default.
                        variableType = dtType.getDataTypes().getBasicType().getType();
                    }
                }

                String value = advSearchVariable.getValue();
                String value2 = advSearchVariable.getValue2();

                advanceVariableForm.setName(advSearchVariable.getName());
                advanceVariableForm.setViewname(variableTranslatedName);

                advanceVariableForm.setValue(value);
                advanceVariableForm.setValue2(value2);

                // The stored position is copied into the form, but order in the model follows the
                // computed map key, not this value.
                advanceVariableForm.setPosition(advSearchVariable.getPosition());
                advanceVariableForm.setActive(advSearchVariable.getActive());
                advanceVariableForm.setSortType(advSearchVariable.getSortType());
                advanceVariableForm.setUpperCase(advSearchVariable.getUppercase());
                // The second value is passed so that a stored upper bound can imply range mode.
                advanceVariableForm.setSearchMode(resolveSearchMode(advSearchVariable.getSearchMode(), variableType, value2));
                advanceVariableForm.setShowFilter(advSearchVariable.getShowFilter());
                advanceVariableForm.setDisableFilter(advSearchVariable.getDisableFilter());

                searchVariable.put(position, advanceVariableForm);
            }
        }

        List<AdvanceVariableForm> searchVariableList = new ArrayList<>();
        AtomicInteger counter = new AtomicInteger(0);
        // Copies the forms in ascending key order into a gap-free list; for example, keys 1, 6 and
        // 20 become indexes 0, 1 and 2.
        searchVariable.keySet().forEach(key -> searchVariableList.add(counter.getAndIncrement(), searchVariable.get(key)));

        SearchFormModelDto searchFormModelDto = searchFormModelBuilder.buildSearchFormModel(searchVariableList.toArray(new AdvanceVariableForm[0]));
        ExtrasSearchModelDto extrasSearchModelDto = searchFormModelBuilder.buildExtrasSearchModelDto(searchExtras);

        searchFormModelDto.setExtrasSearchModel(extrasSearchModelDto);

        return searchFormModelDto;
    }

    /**
     * A stored mode is returned as is. Otherwise INTEGER or FLOAT types (case-insensitive) and any
     * non-blank second value default to RANGE, and all other cases to SINGLE. For example, a null
     * mode with no type and value2 "10" yields RANGE.
     */
    private String resolveSearchMode(SearchMode searchMode, String variableType, String value) {
        if (searchMode == null && (
                StringUtils.equalsIgnoreCase(variableType, "INTEGER")
                        || StringUtils.equalsIgnoreCase(variableType, "FLOAT")
        )) {
            return SearchMode.RANGE.name();
        } else if (searchMode == null && StringUtils.isNotBlank(value)) {
            return SearchMode.RANGE.name();
        } else if (searchMode == null) {
            return SearchMode.SINGLE.name();
        }
        return searchMode.name();
    }

    /**
     * Fixed slots of the 20 standard header fields, positions 0 to 19; a new map is built on every
     * map call.
     */
    private Map<String, Integer> getHeadersWithPositions() {
        Map<String, Integer> headersWithPositions = new HashMap<>();
        headersWithPositions.put("processType", 0);
        headersWithPositions.put("procName", 1);
        headersWithPositions.put("procDescr", 2);
        headersWithPositions.put("procInitiator", 3);
        headersWithPositions.put("procStateSelect", 4);
        headersWithPositions.put("realizationPercent", 5);
        headersWithPositions.put("procStart", 6);
        headersWithPositions.put("procFinish", 7);
        headersWithPositions.put("processDeadline", 8);
        headersWithPositions.put("taskName", 9);
        headersWithPositions.put("taskStateSelect", 10);
        headersWithPositions.put("taskUser", 11);
        headersWithPositions.put("taskStart", 12);
        headersWithPositions.put("taskFinish", 13);
        headersWithPositions.put("taskDeadline", 14);
        headersWithPositions.put("onlyActiveTask", 15);
        headersWithPositions.put("onlyLoggedUserTask", 16);
        headersWithPositions.put("procDefId", 17);
        headersWithPositions.put("taskDeadlineName", 18);
        headersWithPositions.put("resultsInOneRow", 19);

        return headersWithPositions;
    }
}

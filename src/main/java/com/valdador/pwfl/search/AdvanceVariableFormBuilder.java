/*
 * Turns a saved search form model into the flat array of AdvanceVariableForm rows that the
 * advanced search form uses, plus a separate two-entry array for the document extras.
 * buildAdvanceFormVariables fixes the layout by index: process-detail rows first, then
 * activity-detail rows, then three single rows, then one row per process variable. Each detail row
 * takes a label from messageHelper and copies value, search mode and display flags from one
 * ValueSearchModelDto through a shared tail of setters. When a process definition is chosen,
 * processVariableService supplies the definition's variables, and any not yet in the model are
 * appended both to the result and to the model passed in.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.SearchMode;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.process.variables.ProcessVariableService;
import com.valdador.pwfl.web.search.model.ActivityDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.DataChooserConfigDto;
import com.valdador.pwfl.web.search.model.ExtraValueSearchModelDto;
import com.valdador.pwfl.web.search.model.ExtrasSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessDetailsSearchModelDto;
import com.valdador.pwfl.web.search.model.ProcessVariablesSearchModelDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.SearchFormVariableDefinitionDto;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
@NoArgsConstructor
public class AdvanceVariableFormBuilder {

    @Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private ProcessVariableService processVariableService;

    /**
     * Result layout: 0–8 process details, 9–16 activity details, 17 procDefId, 18
     * taskDeadlineName, 19 resultsInOneRow, and from 20 one row per process variable, only when
     * the process definition id is not blank. For example, 3 displayed variables plus 2 found by
     * the service give 25 rows. The input model's variable list is replaced along the way.
     */
    public AdvanceVariableForm[] buildAdvanceFormVariables(SearchFormModelDto searchFormModelDto) {
        List<AdvanceVariableForm> searchVariables = new ArrayList<>();
        ActivityDetailsSearchModelDto activityDetailsSearchModelDto = searchFormModelDto.getActivityDetailsSearchModel();
        ProcessDetailsSearchModelDto processDetailsSearchModelDto = searchFormModelDto.getProcessDetailsSearchModel();
        ProcessVariablesSearchModelDto processVariablesSearchModelDto = searchFormModelDto.getProcessVariablesSearchModel();

        // List.add(index, element) needs the index to equal the current size here, so these loops
        // and the single adds below must run in this order or they throw
        // IndexOutOfBoundsException.
        for (int i = 0; i <= 8; i++) {
            searchVariables.add(i, buildProcessDetailsAdvanceVariableForm(i, processDetailsSearchModelDto));
        }

        for (int i = 9; i <= 16; i++) {
            searchVariables.add(i, buildActivityDetailsAdvanceVariableForm(i, activityDetailsSearchModelDto));
        }

        // Index 17 has its own builder because the activity builder has no case for 17, and 18 is
        // then handed back to the activity builder.
        searchVariables.add(17, buildForProcessAdvanceVariableForm(processVariablesSearchModelDto));
        //18
        searchVariables.add(18, buildActivityDetailsAdvanceVariableForm(18, activityDetailsSearchModelDto));
        //19
        searchVariables.add(19, buildResultsInOneRowVariableForm(processVariablesSearchModelDto.isShowResultsInOneRow()));

        String processDefinitionId = processVariablesSearchModelDto.getProcessDefinitionId();

        if (StringUtils.isNotBlank(processDefinitionId)) {
            // The copy lets the missing definitions be appended without touching the model's own
            // list until setVariables stores the combined list.
            List<VariableSearchModelDto> processVariables = new ArrayList<>(processVariablesSearchModelDto.getVariables());
            processVariables.addAll(addNotDisplayedProcessVariablesToSearchFormModel(processVariablesSearchModelDto.getProcessDefinitionId(), processVariables));
            processVariablesSearchModelDto.setVariables(processVariables);
            // Starts at 20 because the fixed rows fill 0 to 19; displayed variables come first,
            // then the added ones, in the order the helper returned them.
            int processVariablePosition = 20;
            for (VariableSearchModelDto processVariable : processVariables) {
                searchVariables.add(processVariablePosition, buildProcessVariablesAdvanceVariableForm(processVariable));
                processVariablePosition++;
            }
        }

        return searchVariables.toArray(new AdvanceVariableForm[0]);
    }

    private AdvanceVariableForm buildResultsInOneRowVariableForm(boolean isShowResultsInOneRow) {
        AdvanceVariableForm resultsInOneRow = new AdvanceVariableForm();
        resultsInOneRow.setName("resultsInOneRow");
        // Unlike the detail rows, this view name is set as a literal key and not passed through
        // messageHelper.
        resultsInOneRow.setViewname("Wyswietl_wyniki_zmiennych__tabelarycznych_w_jednym_wierszu");
        resultsInOneRow.setValue(resolveCheckboxValue(isShowResultsInOneRow));
        return resultsInOneRow;
    }

    /**
     * Expects 0 to 8. Each number picks a form name, a translated label and one value model from
     * the process details, and the shared tail below then fills the rest from that model. Any
     * other number leaves the model null, so the tail would throw.
     */
    private AdvanceVariableForm buildProcessDetailsAdvanceVariableForm(int variableNumber, ProcessDetailsSearchModelDto processDetailsSearchModelDto) {
        AdvanceVariableForm advanceVariableForm = new AdvanceVariableForm();
        ValueSearchModelDto valueSearchModelDto = null;

        if (variableNumber == 0) {
            advanceVariableForm.setName("processType");
            advanceVariableForm.setViewname(messageHelper.getMessage("Typ_procesu"));
            valueSearchModelDto = processDetailsSearchModelDto.getProcessDefinitionId();

        } else if (variableNumber == 1) {
            advanceVariableForm.setName("procName");
            advanceVariableForm.setViewname(messageHelper.getMessage("Nazwa_procesu"));
            valueSearchModelDto = processDetailsSearchModelDto.getName();

        } else if (variableNumber == 2) {
            advanceVariableForm.setName("procDescr");
            advanceVariableForm.setViewname(messageHelper.getMessage("Opis_procesu"));
            valueSearchModelDto = processDetailsSearchModelDto.getDescription();

        } else if (variableNumber == 3) {
            advanceVariableForm.setName("procInitiator");
            advanceVariableForm.setViewname(messageHelper.getMessage("Inicjator"));
            valueSearchModelDto = processDetailsSearchModelDto.getInitiator();

        } else if (variableNumber == 4) {
            advanceVariableForm.setName("procStateSelect");
            advanceVariableForm.setViewname(messageHelper.getMessage("Status_procesu"));
            valueSearchModelDto = processDetailsSearchModelDto.getState();

        } else if (variableNumber == 5) {
            advanceVariableForm.setName("realizationPercent");
            advanceVariableForm.setViewname(messageHelper.getMessage("Procent_realizacji"));
            // Number 5 returns with only a name and a label: no value model is read, so value,
            // search mode, type and flags stay unset.
            return advanceVariableForm;

        } else if (variableNumber == 6) {
            advanceVariableForm.setName("procStart");
            advanceVariableForm.setViewname(messageHelper.getMessage("Data_rozpoczecia"));
            valueSearchModelDto = processDetailsSearchModelDto.getCreatedDate();

        } else if (variableNumber == 7) {
            advanceVariableForm.setName("procFinish");
            advanceVariableForm.setViewname(messageHelper.getMessage("Data_zakonczenia"));
            valueSearchModelDto = processDetailsSearchModelDto.getFinishedDate();

        } else if (variableNumber == 8) {
            advanceVariableForm.setName("processDeadline");
            advanceVariableForm.setViewname(messageHelper.getMessage("Przekroczenie_terminu_w_dn"));
            valueSearchModelDto = processDetailsSearchModelDto.getDeadlineTimeDays();

        }

        // Shared tail for numbers 0–4 and 6–8; it needs a non-null value model with a non-null
        // extra model.
        advanceVariableForm.setSearchMode(resolveSearchMode(valueSearchModelDto));
        advanceVariableForm.setType(valueSearchModelDto.getType());
        setAdvanceVariableFormValues(advanceVariableForm, valueSearchModelDto);
        ExtraValueSearchModelDto extraValueSearchModelDto = valueSearchModelDto.getExtraValueSearchModel();
        advanceVariableForm.setActive(resolveCheckboxValue(extraValueSearchModelDto.isShowColumn()));
        advanceVariableForm.setShowFilter(resolveCheckboxValue(extraValueSearchModelDto.isShowFilter()));
        advanceVariableForm.setDisableFilter(resolveCheckboxValue(extraValueSearchModelDto.isDisableFilter()));
        advanceVariableForm.setPosition(String.valueOf(extraValueSearchModelDto.getPosition()));
        // Sort direction is lowercased, so "ASC" becomes "asc".
        advanceVariableForm.setSortType(buildSortType(extraValueSearchModelDto.getSortDirection()));
        advanceVariableForm.setUpperCase(resolveCheckboxValue(extraValueSearchModelDto.isIgnoreCase()));
        return advanceVariableForm;

    }

    private String buildSortType(String sortDirection) {
        // Null, empty and whitespace-only directions are returned unchanged.
        return StringUtils.isNotBlank(sortDirection) ? sortDirection.toLowerCase() : sortDirection;
    }

    /**
     * Expects 9 to 16 or 18. Numbers 9 to 14 go through the first chain and reach the shared tail.
     * Numbers 15 and 16 match nothing there, are caught by the second chain and return as checkbox
     * rows. Number 18 sets the value model in the second chain and also reaches the tail. Number
     * 17, or any other, leaves the model null.
     */
    private AdvanceVariableForm buildActivityDetailsAdvanceVariableForm(int variableNumber, ActivityDetailsSearchModelDto activityDetailsSearchModelDto) {
        AdvanceVariableForm advanceVariableForm = new AdvanceVariableForm();
        ValueSearchModelDto valueSearchModelDto = null;
        if (variableNumber == 9) {
            advanceVariableForm.setName("taskName");
            advanceVariableForm.setViewname(messageHelper.getMessage("Nazwa_zadania"));
            valueSearchModelDto = activityDetailsSearchModelDto.getName();


        } else if (variableNumber == 10) {
            advanceVariableForm.setName("taskStateSelect");
            advanceVariableForm.setViewname(messageHelper.getMessage("Status_zadania"));
            valueSearchModelDto = activityDetailsSearchModelDto.getState();

        } else if (variableNumber == 11) {
            advanceVariableForm.setName("taskUser");
            advanceVariableForm.setViewname(messageHelper.getMessage("Wykonawca"));
            valueSearchModelDto = activityDetailsSearchModelDto.getPerformer();

        } else if (variableNumber == 12) {
            advanceVariableForm.setName("taskStart");
            advanceVariableForm.setViewname(messageHelper.getMessage("Data_rozpoczecia"));
            valueSearchModelDto = activityDetailsSearchModelDto.getCreatedDate();

        } else if (variableNumber == 13) {
            advanceVariableForm.setName("taskFinish");
            advanceVariableForm.setViewname(messageHelper.getMessage("Data_zakonczenia"));
            valueSearchModelDto = activityDetailsSearchModelDto.getFinishedDate();

        } else if (variableNumber == 14) {
            advanceVariableForm.setName("taskDeadline");
            advanceVariableForm.setViewname(messageHelper.getMessage("Przekroczenie_terminu_zadania_w_dn"));
            valueSearchModelDto = activityDetailsSearchModelDto.getDeadlineTimeDays();

        }

        // A separate if, not an else-if, so 15, 16 and 18 are checked after the first chain finds
        // no match.
        if (variableNumber == 15) {
            advanceVariableForm.setName("onlyActiveTask");
            advanceVariableForm.setViewname(messageHelper.getMessage("Tylko_zadania_do_wykonania"));
            // Checkbox rows carry only "on" or null in value, with no search mode or display
            // flags.
            advanceVariableForm.setValue(resolveCheckboxValue(activityDetailsSearchModelDto.isOnlyActivitiesToOpen()));
            return advanceVariableForm;

        } else if (variableNumber == 16) {
            advanceVariableForm.setName("onlyLoggedUserTask");
            advanceVariableForm.setViewname(messageHelper.getMessage("Tylko_moje_zadania"));
            advanceVariableForm.setValue(resolveCheckboxValue(activityDetailsSearchModelDto.isOnlyMyActivities()));
            return advanceVariableForm;
        } else if (variableNumber == 18) {
            advanceVariableForm.setName("taskDeadlineName");
            advanceVariableForm.setViewname(messageHelper.getMessage("Nazwa_terminu_ostatecznego"));
            valueSearchModelDto = activityDetailsSearchModelDto.getDeadlineName();
        }

        advanceVariableForm.setSearchMode(resolveSearchMode(valueSearchModelDto));
        advanceVariableForm.setType(valueSearchModelDto.getType());
        setAdvanceVariableFormValues(advanceVariableForm, valueSearchModelDto);
        ExtraValueSearchModelDto extraValueSearchModelDto = valueSearchModelDto.getExtraValueSearchModel();
        // 999 stands for no filter position; a stored position replaces it.
        int filterPosition = 999;
        if (extraValueSearchModelDto.getFilterPosition() != null) {
            filterPosition = extraValueSearchModelDto.getFilterPosition();
        }
        // An activity row is active when its column is shown, or when its filter is shown with a
        // position below 999. For example, showColumn false, showFilter true and filterPosition 3
        // give "on", while the same with a null filterPosition gives null. Process detail and
        // variable rows use showColumn alone.
        String isActive = resolveCheckboxValue(extraValueSearchModelDto.isShowColumn() || (extraValueSearchModelDto.isShowFilter() && filterPosition < 999));
        advanceVariableForm.setActive(isActive);
        advanceVariableForm.setShowFilter(resolveCheckboxValue(extraValueSearchModelDto.isShowFilter()));
        advanceVariableForm.setDisableFilter(resolveCheckboxValue(extraValueSearchModelDto.isDisableFilter()));
        advanceVariableForm.setPosition(String.valueOf(extraValueSearchModelDto.getPosition()));
        advanceVariableForm.setSortType(buildSortType(extraValueSearchModelDto.getSortDirection()));
        advanceVariableForm.setUpperCase(resolveCheckboxValue(extraValueSearchModelDto.isIgnoreCase()));
        return advanceVariableForm;

    }

    /**
     * Row 17 carries the chosen process definition id as its value and a literal view name key
     * that is not translated.
     */
    private AdvanceVariableForm buildForProcessAdvanceVariableForm(ProcessVariablesSearchModelDto processVariablesSearchModelDto) {
        AdvanceVariableForm advanceVariableForm = new AdvanceVariableForm();
        advanceVariableForm.setName("procDefId");
        advanceVariableForm.setViewname("n_a");
        advanceVariableForm.setValue(processVariablesSearchModelDto.getProcessDefinitionId());
        return advanceVariableForm;
    }

    /**
     * Builds one row from a process variable: the variable id becomes the form name and its
     * display name the view name. The row's value, search mode, type and flags come from the
     * variable's value model, which must hold a non-null extra model. A combo value list is added
     * only when a data chooser is configured.
     */
    private AdvanceVariableForm buildProcessVariablesAdvanceVariableForm(VariableSearchModelDto variableSearchModelDto) {
        AdvanceVariableForm advanceVariableForm = new AdvanceVariableForm();
        ValueSearchModelDto valueSearchModelDto = variableSearchModelDto.getValue();
        advanceVariableForm.setName(variableSearchModelDto.getId());
        advanceVariableForm.setViewname(variableSearchModelDto.getName());
        advanceVariableForm.setType(valueSearchModelDto.getType());
        setAdvanceVariableFormValues(advanceVariableForm, valueSearchModelDto);
        advanceVariableForm.setSearchMode(resolveSearchMode(valueSearchModelDto));
        ExtraValueSearchModelDto extraValueSearchModelDto = valueSearchModelDto.getExtraValueSearchModel();
        advanceVariableForm.setActive(resolveCheckboxValue(extraValueSearchModelDto.isShowColumn()));
        advanceVariableForm.setShowFilter(resolveCheckboxValue(extraValueSearchModelDto.isShowFilter()));
        advanceVariableForm.setDisableFilter(resolveCheckboxValue(extraValueSearchModelDto.isDisableFilter()));
        // A null position stays null here instead of being turned into the text "null".
        advanceVariableForm.setPosition(Objects.toString(extraValueSearchModelDto.getPosition(), null));
        advanceVariableForm.setSortType(buildSortType(extraValueSearchModelDto.getSortDirection()));
        advanceVariableForm.setUpperCase(resolveCheckboxValue(extraValueSearchModelDto.isIgnoreCase()));
        DataChooserConfigDto dataChooserConfig = valueSearchModelDto.getDataChooserConfig();
        if (dataChooserConfig != null && dataChooserConfig.getDataChooserComboValues() != null
                && dataChooserConfig.getDataChooserComboValues().length > 0) {
            // Combo values are joined with ";", so ["A", "B"] becomes "A;B"; a null or empty array
            // leaves the field unset.
            advanceVariableForm.setDataChooserComboValues(String.join(";", dataChooserConfig.getDataChooserComboValues()));
        }
        return advanceVariableForm;
    }

    private void setAdvanceVariableFormValues(AdvanceVariableForm advanceVariableForm, ValueSearchModelDto valueSearchModelDto) {
        // In range mode, from goes to value and to goes to value2, so from "1" and to "5" give
        // value "1" and value2 "5".
        if (valueSearchModelDto.isRangeActive()) {
            advanceVariableForm.setValue(valueSearchModelDto.getFrom());
            advanceVariableForm.setValue2(valueSearchModelDto.getTo());
        } else {
            // A non-blank single value wins; otherwise the value list is joined with ";", and
            // StringUtils.join returns null for a null list.
            String value = StringUtils.isNotBlank(valueSearchModelDto.getValue()) ? valueSearchModelDto.getValue() : StringUtils.join(valueSearchModelDto.getValues(), ";");
            advanceVariableForm.setValue(value);
        }
    }

    private String resolveCheckboxValue(boolean showColumn) {
        // Checkbox values are "on" when set and null otherwise, never "off".
        return showColumn ? "on" : null;
    }

    private String resolveSearchMode(ValueSearchModelDto valueSearchModelDto) {
        // The mode follows isRangeActive, the same flag that decides whether value2 is filled.
        return valueSearchModelDto.isRangeActive() ? SearchMode.RANGE.toString() : SearchMode.SINGLE.toString();
    }

    /**
     * Returns exactly two slots: index 0 for the documents preview and index 1 for the documents
     * attach setting. A slot is null when the extras model lacks that setting; otherwise it holds
     * the name, the active flag from showColumn and the position, which may be null.
     */
    public AdvanceVariableForm[] buildAdvanceVariableFormExtras(ExtrasSearchModelDto extrasSearchModelDto) {
        AdvanceVariableForm[] extra = new AdvanceVariableForm[2];

        ValueSearchModelDto showAttachedDocuments = extrasSearchModelDto.getShowAttachedDocuments();
        AdvanceVariableForm documentsPreview = null;
        if (showAttachedDocuments != null) {
            ExtraValueSearchModelDto showAttachedExtras = showAttachedDocuments.getExtraValueSearchModel();
            documentsPreview = new AdvanceVariableForm();
            documentsPreview.setName("process-search-documents-preview");
            documentsPreview.setActive(resolveCheckboxValue(showAttachedExtras.isShowColumn()));
            documentsPreview.setPosition(Objects.toString(showAttachedExtras.getPosition(), null));
        }
        extra[0] = documentsPreview;

        AdvanceVariableForm documentsAttach = null;
        ValueSearchModelDto allowAttachDocuments = extrasSearchModelDto.getAllowAttachDocuments();
        if (allowAttachDocuments != null) {
            ExtraValueSearchModelDto allowAttachExtras = allowAttachDocuments.getExtraValueSearchModel();
            documentsAttach = new AdvanceVariableForm();
            documentsAttach.setName("process-search-documents-attach");
            documentsAttach.setActive(resolveCheckboxValue(allowAttachExtras.isShowColumn()));
            documentsAttach.setPosition(Objects.toString(allowAttachExtras.getPosition(), null));
        }
        extra[1] = documentsAttach;
        return extra;
    }

    // returns the process definition's variables that are not among the displayed ones
    private List<VariableSearchModelDto> addNotDisplayedProcessVariablesToSearchFormModel(String processDefinitionId, List<VariableSearchModelDto> displayedProcessVariables) {
        // The service list is compared against displayed entries by id alone; name and type are
        // not compared.
        List<SearchFormVariableDefinitionDto> variablesForProcessDefinition = processVariableService
                .getVariablesForProcessDefinition(processDefinitionId);

        List<VariableSearchModelDto> variablesToAdd = new ArrayList<>();

        // The shortcut applies only when the counts match and every definition id is already
        // displayed.
        if (variablesForProcessDefinition.size() == displayedProcessVariables.size()
                && variablesForProcessDefinition.stream().allMatch(variable -> displayedProcessVariables.stream().anyMatch(processVariable -> processVariable.getId().equals(variable.getId())))) {
            // nothing to do, since all the variables are already displayed
            return variablesToAdd;
        } else {
            // The filter alone also yields an empty list when every id is displayed, so the
            // shortcut above only skips this pass. For example, definitions A, B and C with A and
            // C displayed add only B.
            variablesForProcessDefinition
                    .stream()
                    .filter(variable -> displayedProcessVariables.stream().noneMatch(processVariable -> processVariable.getId().equals(variable.getId())))
                    .forEach(variable -> {
                        // New entries get a value model holding only the raw type and subtype, so
                        // they carry no search value.
                        ValueSearchModelDto valueSearchModelDto = new ValueSearchModelDto();
                        valueSearchModelDto.setSubType(variable.getRawSubType());
                        valueSearchModelDto.setType(variable.getRawType());
                        variablesToAdd.add(new VariableSearchModelDto(variable.getId(), variable.getName(), valueSearchModelDto));
                    });

        }
        return variablesToAdd;
    }


}

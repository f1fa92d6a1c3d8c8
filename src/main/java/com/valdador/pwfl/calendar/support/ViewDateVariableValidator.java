/*
 * Decides whether a view variable can serve as a date source for a calendar. Header fields are
 * settled from the ProcessHeaderFieldType enum alone. Any other id must be an advanced-search
 * variable of the view, and its type is read from the process definition named in the view's JSON
 * search form model. Failures to find or type the variable throw exceptions with a localized
 * message rather than returning false.
 */
package com.valdador.pwfl.calendar.support;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.processHeaderField.ProcessHeaderFieldType;
import com.valdador.pwfl.administration.processHeaderField.ValueSearchModelType;
import com.valdador.pwfl.calendar.exception.ResolvingViewVariableTypeException;
import com.valdador.pwfl.calendar.exception.ViewVariableNotFoundException;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.DateTimeType;
import com.valdador.pwfl.core.type.DateType;
import com.valdador.pwfl.core.type.StringType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableService;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ViewDateVariableValidator {

    private static final Logger log = LoggerFactory.getLogger(ViewDateVariableValidator.class);

    /**
     * Header field values whose search model type is DATE or DATETIME, computed once when the
     * class loads.
     */
    private static final List<String> VALID_HEADER_IDS = Arrays.stream(ProcessHeaderFieldType.values())
            .filter(header -> header.getType().equals(ValueSearchModelType.DATE) || header.getType().equals(ValueSearchModelType.DATETIME))
            .map(ProcessHeaderFieldType::getValue)
            .toList();

    private final AdvanceSearchVariableService advanceSearchVariableService;
    private final VariableTypeResolver variableTypeResolver;
    private final MessageHelperBean messageHelper;

    /**
     * The order of checks matters: a date header returns true, any other header returns false, and
     * only then is the advanced-search lookup done. A variable the view does not define throws
     * ViewVariableNotFoundException.
     */
    public boolean isValidViewDateVariable(ViewDto view, String variableId) {
        if (VALID_HEADER_IDS.contains(variableId)) {
            return true;
        }
        boolean isHeaderVariable = Arrays.stream(ProcessHeaderFieldType.values())
                .anyMatch(header -> header.getValue().equals(variableId));
        if (isHeaderVariable) {
            return false;
        }
        // The found variable is used only to prove it exists; its type comes from the process
        // definition below.
        advanceSearchVariableService.findAdvanceSearchVariableForView(view.getId(), variableId)
                .orElseThrow(() -> new ViewVariableNotFoundException(
                        messageHelper.getMessage("Nie_znaleziono_zmiennej_widoku", new Object[]{variableId, view.getTranslatedName()})));

        SearchFormModelDto searchFormModelDto;
        try {
            // Any parse failure is logged here and rethrown as ResolvingViewVariableTypeException;
            // the cause is not attached to the thrown exception.
            searchFormModelDto = new ObjectMapper().readValue(view.getSearchFormModel(), SearchFormModelDto.class);
        } catch (Exception e) {
            log.warn("Error on processing search form model JSON", e);
            throw new ResolvingViewVariableTypeException(
                    messageHelper.getMessage("Nie_mozna_okreslic_typu_zmiennej_widoku", new Object[]{variableId, view.getTranslatedName()}));
        }
        String processDefinitionId = searchFormModelDto.getProcessVariablesSearchModel().getProcessDefinitionId();
        // Without a process definition id there is nothing to read the variable type from, so the
        // type counts as unresolvable rather than invalid.
        if (processDefinitionId == null) {
            throw new ResolvingViewVariableTypeException(
                    messageHelper.getMessage("Nie_mozna_okreslic_typu_zmiennej_widoku", new Object[]{variableId, view.getTranslatedName()}));
        }
        return isValidProcessDefinitionDateVariable(variableId, processDefinitionId, view.getTranslatedName());
    }

    /**
     * Both a missing process definition and a missing data field throw instead of returning false.
     */
    private boolean isValidProcessDefinitionDateVariable(String variableId, String processDefinitionId, String viewName) {
        WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefinitionId);
        if (workflowProcess == null) {
            throw new ResolvingViewVariableTypeException(
                    messageHelper.getMessage("Nie_mozna_okreslic_typu_zmiennej_widoku", new Object[]{variableId, viewName}));
        }
        DataField variableField = workflowProcess.getDataField(variableId);
        if (variableField == null) {
            throw new ResolvingViewVariableTypeException(
                    messageHelper.getMessage("Nie_mozna_okreslic_typu_zmiennej_widoku", new Object[]{variableId, viewName}));
        }

        Type<?> type = variableTypeResolver.guessType(variableField);
        final boolean arrayType = variableTypeResolver.isArrayType(variableField);
        // For array variables, elements of string type are accepted along with date and date-time
        // elements, while a single value must be a date or date-time. The cast relies on guessType
        // returning an ArrayType whenever isArrayType is true.
        if (arrayType) {
            Type<?> elementType = ((ArrayType) type).getElementType();
            return elementType instanceof StringType || elementType instanceof DateType || elementType instanceof DateTimeType;
        }
        return type instanceof DateType || type instanceof DateTimeType;
    }

}

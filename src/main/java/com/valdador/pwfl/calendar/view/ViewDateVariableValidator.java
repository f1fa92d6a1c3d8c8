/*
 * Decides whether a variable a view refers to can be used as a calendar date. Process header
 * fields are settled first from a fixed list of date and datetime headers. Any other id must be an
 * advanced search variable configured for the view. Its type is then resolved from the data field
 * declared in the workflow process named by the view's search form model. Cases where the type
 * cannot be determined raise ResolvingViewVariableTypeException rather than returning false.
 */
package com.valdador.pwfl.calendar.view;

import com.fasterxml.jackson.core.JsonProcessingException;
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
import com.valdador.pwfl.search.SearchFormModelProvider;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableService;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
class ViewDateVariableValidator {

    /**
     * Built once when the class loads: the values of header field types whose search model type is
     * DATE or DATETIME.
     */
    private static final List<String> VALID_HEADER_IDS = Arrays.stream(ProcessHeaderFieldType.values())
            .filter(header -> header.getType().equals(ValueSearchModelType.DATE) || header.getType().equals(ValueSearchModelType.DATETIME))
            .map(ProcessHeaderFieldType::getValue)
            .toList();

    private final AdvanceSearchVariableService advanceSearchVariableService;
    private final VariableTypeResolver variableTypeResolver;
    private final SearchFormModelProvider searchFormModelProvider;

    public boolean isValidViewDateVariable(ViewDto view, String variableId) {
        // The order matters here. A date header id is accepted at once, and any other header id is
        // rejected. Header ids therefore never reach the view variable lookup below, which would
        // throw for them.
        if (VALID_HEADER_IDS.contains(variableId)) return true;
        boolean isHeaderVariable = Arrays.stream(ProcessHeaderFieldType.values()).anyMatch(header -> header.getValue().equals(variableId));
        if (isHeaderVariable) return false;

        // The result is discarded. The call only makes a variable not configured for the view fail
        // with ViewVariableNotFoundException.
        advanceSearchVariableService.findAdvanceSearchVariableForView(view.getId(), variableId)
                .orElseThrow(() -> new ViewVariableNotFoundException(variableId, view.getTranslatedName()));
        SearchFormModelDto searchFormModelDto = getSearchFormModelFromView(view, variableId);
        String processDefinitionId = searchFormModelDto.getProcessVariablesSearchModel().getProcessDefinitionId();
        // Without a process definition there is no data field to inspect, so this counts as
        // unresolvable rather than invalid.
        if (processDefinitionId == null) {
            throw new ResolvingViewVariableTypeException(variableId, view.getTranslatedName());
        }

        return isValidProcessDefinitionDateVariable(variableId, processDefinitionId, view.getTranslatedName());
    }

    private SearchFormModelDto getSearchFormModelFromView(ViewDto view, String variableId) {
        // A JSON parsing failure is logged and rethrown as ResolvingViewVariableTypeException.
        // Callers then see the same exception as for the other unresolvable cases.
        try {
            return searchFormModelProvider.getSearchFormModelFromView(view);
        } catch (JsonProcessingException e) {
            log.warn("Error on processing search form model JSON", e);
            throw new ResolvingViewVariableTypeException(variableId, view.getTranslatedName());
        }
    }

    private boolean isValidProcessDefinitionDateVariable(String variableId, String processDefinitionId, String viewName) {
        WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefinitionId);
        if (workflowProcess == null) {
            throw new ResolvingViewVariableTypeException(variableId, viewName);
        }

        DataField variableField = workflowProcess.getDataField(variableId);
        if (variableField == null) {
            throw new ResolvingViewVariableTypeException(variableId, viewName);
        }

        Type<?> type = variableTypeResolver.guessType(variableField);
        boolean arrayType = variableTypeResolver.isArrayType(variableField);

        // Array variables pass when their elements are string, date or datetime, while scalars
        // must be date or datetime. A string array is accepted, but a plain string is not. The
        // cast relies on guessType returning an ArrayType whenever isArrayType is true.
        if (arrayType) {
            Type<?> elementType = ((ArrayType) type).getElementType();
            return elementType instanceof StringType || elementType instanceof DateType || elementType instanceof DateTimeType;
        }
        return type instanceof DateType || type instanceof DateTimeType;
    }
}

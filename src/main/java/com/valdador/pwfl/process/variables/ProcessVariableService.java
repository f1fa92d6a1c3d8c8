/*
 * Declares lookups of a process definition's searchable variables, and of the distinct stored
 * values of one variable filtered by typed text.
 */
package com.valdador.pwfl.process.variables;

import com.valdador.pwfl.web.search.model.SearchFormVariableDefinitionDto;

import java.util.List;

public interface ProcessVariableService {

    List<SearchFormVariableDefinitionDto> getVariablesForProcessDefinition(String processDefId);

    List<String> getDistinctDataChooserValues(String processDefId, String variableId, String value);
}

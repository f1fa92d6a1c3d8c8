/*
 * Immutable record bundling a search form's variable definitions, its tables and a separate list
 * of table variables.
 */
package com.valdador.pwfl.web.search.model;

import java.util.List;

public record SearchFormExtendedVariablesDto(
    List<SearchFormVariableDefinitionDto> variables,
    List<SearchFormTableDto> tables,
    List<SearchFormVariableDefinitionDto> nonGlobalTableVariables
) {}

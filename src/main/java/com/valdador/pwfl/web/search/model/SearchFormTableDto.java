/*
 * Immutable record describing one table a search form exposes: its id, name and column
 * definitions.
 */
package com.valdador.pwfl.web.search.model;

import java.util.List;

public record SearchFormTableDto(
    String tableId,
    String tableName,
    List<SearchFormVariableDefinitionDto> columns
) {}

/*
 * Holds one prepared search form for a single process definition and view type.
 */
package com.valdador.pwfl.search.dynamic;

import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ProcessSearchView {
    private String processDefinitionId;
    private ProcessSearchViewType type;
    private SearchFormModelDto searchFormModelDto;
}

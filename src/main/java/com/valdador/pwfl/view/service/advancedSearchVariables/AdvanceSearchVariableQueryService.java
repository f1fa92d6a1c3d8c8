package com.valdador.pwfl.view.service.advancedSearchVariables;

import com.talrarex.database.AdvanceSearchVariableDto;

/**
 * Read access to one search variable of a view as a translated DTO.
 */
public interface AdvanceSearchVariableQueryService {
    /**
     * Throws when the view has no active variable of that name.
     */
    AdvanceSearchVariableDto findAdvanceSearchVariableForView(Long viewId, String variableId);
}

/*
 * Supplies the search form model for a view. When the view stores a JSON model, that model is
 * deserialized directly. Otherwise the model is rebuilt: the DB helper loads the view's
 * advanced-search variable rows by view id, and the mapper turns those rows into a model.
 */
package com.valdador.pwfl.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class SearchFormModelProviderImpl implements SearchFormModelProvider {

    private final AdvanceProcessSearchDBHelper advanceProcessSearchDBHelper;
    private final ViewVariablesToSearchModelMapper viewVariablesToSearchModelMapper;

    @Override
    public SearchFormModelDto getSearchFormModelFromView(ViewDto view) throws JsonProcessingException {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // Only null triggers the rebuild. Any non-null string is parsed as JSON, and malformed
            // JSON propagates to the caller as JsonProcessingException.
            if (view.getSearchFormModel() == null) {
                return buildSearchFormModelBasedOnViewVariables(view);
            } else {
                return objectMapper.readValue(view.getSearchFormModel(), SearchFormModelDto.class);
            }
        } catch (ViewDoesNotExistException e) {
            throw e;
        }
    }

    private SearchFormModelDto buildSearchFormModelBasedOnViewVariables(ViewDto view) throws ViewDoesNotExistException {
        List<AdvanceSearchVariableTable> searchVariablesForView = advanceProcessSearchDBHelper.getSearchVariablesForView(view.getId());
        return viewVariablesToSearchModelMapper.map(searchVariablesForView);
    }
}

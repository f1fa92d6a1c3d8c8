/*
 * Declares how a search form model is obtained from a view, with JSON processing failures passed
 * to the caller.
 */
package com.valdador.pwfl.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

public interface SearchFormModelProvider {
    SearchFormModelDto getSearchFormModelFromView(ViewDto view) throws JsonProcessingException;
}

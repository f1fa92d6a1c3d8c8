/*
 * Contract for one predefined search view: getType names the view, and
 * buildSearchFormModelDtoForProcessDefId builds that view's form for a process definition.
 */
package com.valdador.pwfl.search.dynamic.definition;

import com.valdador.pwfl.search.dynamic.ProcessSearchViewType;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

public interface DynamicViewDefinitionProvider {

    ProcessSearchViewType getType();

    SearchFormModelDto buildSearchFormModelDtoForProcessDefId(String processDefId);

}

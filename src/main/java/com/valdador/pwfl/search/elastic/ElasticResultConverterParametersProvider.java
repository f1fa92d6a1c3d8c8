/*
 * Contract for assembling converter parameters from a search request and a user name, handing back
 * an unfinished builder so the caller can still add fields before building.
 */
package com.valdador.pwfl.search.elastic;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.OmitWhenEmptyException;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.List;

public interface ElasticResultConverterParametersProvider {
    /**
     * Sort column and direction are not stored as given but are used to derive the sorters map.
     * The builder is returned unbuilt, so any field left unset stays null or false unless the
     * caller sets it. OmitWhenEmptyException may propagate from the lookups.
     */
    ElasticResultConverterParameters.ElasticResultConverterParametersBuilder getParameters(final SearchFormModelDto searchFormModelDto,
                                                                                           final String sortColumnName,
                                                                                           final String sortDirection,
                                                                                           final List<AdvanceVariableForm>alVariableList,
                                                                                           final boolean isExport,
                                                                                           final Long viewId,
                                                                                           final boolean acceptManyTasks,
                                                                                           final String searchId,
                                                                                           final String source,
                                                                                           final String userName) throws OmitWhenEmptyException;
}

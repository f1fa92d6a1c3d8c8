/*
 * Spring service that gathers a search request's inputs into a converter parameters builder.
 * getParameters turns the search form into an Elastic search model to get field-to-direction
 * sorters and collects the ids of array-valued variables. It then reads the user's rights and each
 * group's rights over one JDBC connection, and looks up variable types for the advanced-search
 * variable list. Everything is copied onto the builder, which is returned unbuilt.
 */
package com.valdador.pwfl.search.elastic;

import com.talrarex.database.authorization.Right;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.OmitWhenEmptyException;
import com.valdador.pwfl.elastic.search.ElasticValueSearchModelConverter;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.elastic.search.model.ElasticSearchSort;
import com.valdador.pwfl.search.AdvanceProcessSearchVariablesTypes;
import com.valdador.pwfl.search.AdvanceProcessSearchVariablesTypesProvider;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;
import com.valdador.pwfl.web.search.model.VariableSearchModelDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ElasticResultConverterParametersProviderImpl implements ElasticResultConverterParametersProvider{

    @Autowired
    private ElasticValueSearchModelConverter elasticValueSearchModelConverter;

    /**
     * Injected key passed through unchanged into every parameters builder.
     */
    @Autowired
    private ShaKey processKey;

    @Autowired
    private AdvanceProcessSearchVariablesTypesProvider advanceProcessSearchVariablesTypesProvider;

    @Override
    public ElasticResultConverterParameters.ElasticResultConverterParametersBuilder getParameters(final SearchFormModelDto searchFormModelDto,
                                                                                                  final String sortColumnName,
                                                                                                  final String sortDirection,
                                                                                                  final List<AdvanceVariableForm>alVariableList,
                                                                                                  final boolean isExport,
                                                                                                  final Long viewId,
                                                                                                  final boolean acceptManyTasks,
                                                                                                  final String searchId,
                                                                                                  final String source,
                                                                                                  final String userName) throws OmitWhenEmptyException {

        final var elasticResultConverterParametersBuilder = ElasticResultConverterParameters.builder();
        // Sort column and direction are folded into this model, and only its sorters are used
        // below.
        final ElasticSearchModel elasticSearchModel = elasticValueSearchModelConverter.fromSearchModel(searchFormModelDto, sortColumnName, sortDirection);
        // Turns sorters into a field id to direction map; for example, a sorter on field status
        // with direction desc becomes {status=desc}. Sorters without a field id are dropped, and
        // two sorters sharing a field id make Collectors.toMap throw IllegalStateException.
        final Map<String, String> sorters = elasticSearchModel
                .getSorters()
                .stream()
                .filter(sorter -> sorter.getFieldId() != null)
                .collect(Collectors.toMap(ElasticSearchSort::getFieldId, ElasticSearchSort::getSortDirection));

        // These are created before the lambda and filled inside it, because a lambda may capture
        // only effectively final locals; the references stay fixed while their contents change.
        final Map<String, Right> userRights = new HashMap<>();
        final List<Map<String, Right>> groupRights = new ArrayList<>();
        final List<String> userGroups = new ArrayList<>();
        // Ids of form variables whose value reports isArray(); if no variable does, the list is
        // empty.
        final List<String>tableVariables = searchFormModelDto.getProcessVariablesSearchModel().getVariables()
                .stream()
                .filter(variable -> variable.getValue().isArray())
                .map(VariableSearchModelDto::getId)
                .collect(Collectors.toList());

        // All rights lookups share one connection. Groups must be loaded first because the loop
        // below iterates over them.
        TransactionWrapper.get().doInJdbcConnection((TransactionWrapper.JdbcRunnable) connection -> {
            userGroups.addAll(Authorization.GetGroups(connection, userName));
            final Map<String, Right> resourceRights = Authorization.getResourceRights(connection, userName, false);
            userRights.putAll(resourceRights);

            // Adds one rights map per group, in the order the groups came back; the group names
            // themselves are not passed on.
            for (final String group : userGroups) {
                groupRights.add(Authorization.getResourceRights(connection, group, true));
            }
        });

        // Supplies the type, subtype and extended type maps for the advanced-search variables.
        final AdvanceProcessSearchVariablesTypes advanceProcessSearchVariablesTypes = advanceProcessSearchVariablesTypesProvider.getTypesForAdvanceSearchVariables(alVariableList);

        elasticResultConverterParametersBuilder
                .searchFormModelDto(searchFormModelDto)
                .alVariableList(alVariableList)
                .isExport(isExport)
                .viewId(viewId)
                .acceptManyTasks(acceptManyTasks)
                .searchId(searchId)
                .source(source)
                .userRights(userRights)
                .userGroupRights(groupRights)
                .hmSubTypeVariables(advanceProcessSearchVariablesTypes.getVariablesSubTypes())
                .hmTypeVariables(advanceProcessSearchVariablesTypes.getVariablesTypes())
                .processKey(processKey)
                .tableVariables(tableVariables)
                .displayedInOneRowTableVariables(tableVariables)
                .sorters(sorters)
                .hmExTypeVariables(advanceProcessSearchVariablesTypes.getExtendedTypeVariables())
                .userName(userName);

        // Returned unbuilt; elasticAdvanceProcessSearchResults is never set here, so it stays null
        // unless the caller sets it before build().
        return elasticResultConverterParametersBuilder;
    }
}

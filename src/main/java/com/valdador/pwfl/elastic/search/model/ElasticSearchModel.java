/*
 * Holds search criteria for variables, activities and processes, plus sort order and response
 * fields, with Lombok-generated accessors.
 */
package com.valdador.pwfl.elastic.search.model;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Getter
@Setter
public class ElasticSearchModel {

    private List<ElasticValueSearchModel> variables;
    private List<ElasticValueSearchModel> activity;
    private List<ElasticValueSearchModel> process;

   private List<ElasticSearchSort> sorters;


    private boolean isActivitySearch;

    private List<String> responseFields;


}

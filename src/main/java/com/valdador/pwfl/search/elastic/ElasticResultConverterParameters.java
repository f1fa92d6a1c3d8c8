/*
 * Immutable value object holding what a search result converter needs: the search form, results,
 * variable list, export and view flags, user and group rights, variable type maps, sort directions
 * and table variable ids. Lombok makes every field private and final and generates getters, a
 * builder, toString and equals/hashCode, so instances are assembled only through the builder.
 */
package com.valdador.pwfl.search.elastic;

import com.talrarex.database.authorization.Right;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Builder
@ToString
@EqualsAndHashCode
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
public final class ElasticResultConverterParameters {
    SearchFormModelDto searchFormModelDto;
    ElasticAdvanceProcessSearchResults elasticAdvanceProcessSearchResults;
    List<AdvanceVariableForm>alVariableList;
    boolean isExport;
    Long viewId;
    boolean acceptManyTasks;
    String searchId;
    String source;
    Map<String, Right> userRights;
    /**
     * One rights map per group of the user, kept separate from the user's own rights.
     */
    List<Map<String, Right>> userGroupRights;
    Map<String, String> hmSubTypeVariables;
    Map<String, String> hmTypeVariables;
    ShaKey processKey;
    List<String> tableVariables;
    List<String> displayedInOneRowTableVariables;
    /**
     * Field id mapped to sort direction, one entry per field.
     */
    Map<String, String> sorters;
    Map<String, String> hmExTypeVariables;
    String userName;
}

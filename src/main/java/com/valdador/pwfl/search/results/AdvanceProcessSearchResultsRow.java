/*
 * Holds one row of advanced process search results: process and activity identifiers, initiator,
 * performers, values and actions. Lombok generates its builder, accessors and constructors.
 */
package com.valdador.pwfl.search.results;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.Singular;

@Builder
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"processId","processDefinitionId","activityId","activityDefinitionId","processKey","isNewActivity","initiator","performers","values","actions"}))
@Getter
@Setter
@NoArgsConstructor
public class AdvanceProcessSearchResultsRow {

    String processId;
    String processDefinitionId;
    String activityId;
    String activityDefinitionId;
    String processKey;
    boolean isNewActivity;
    AdvanceProcessSearchInitiator initiator;
    List<AdvanceProcessSearchPerformer> performers;
    // @Singular adds one-at-a-time value(...) and action(...) builder methods, and build() returns
    // these lists unmodifiable, unlike performers.
    @Singular
    List<AdvanceProcessSearchResultValue> values;
    @Singular
    List<AdvanceProcessSearchResultAction> actions;
}

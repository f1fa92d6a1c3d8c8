package com.valdador.pwfl.indexer.workflow.activity.model;

import co.elastic.clients.elasticsearch._types.mapping.KeywordProperty;
import co.elastic.clients.elasticsearch._types.mapping.NestedProperty;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch.core.search.InnerHitsResult;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.indexer.client.model.ElasticDocumentModel;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.model.AbstractDocument;
import com.valdador.pwfl.indexer.model.AbstractDocumentModel;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessDetails;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(onlyExplicitlyIncluded = true)
@AllArgsConstructor
@NoArgsConstructor
public class ActivityModel extends AbstractDocumentModel implements AbstractDocument {

    /**
     * toString prints only the two fields marked with this include.
     */
    @ToString.Include
	ProcessDetails processDetails;
    Map<String, ValueModel> headerVariables;
    List<Map<String, ValueModel>> variableSetVariables;
    /**
     * Only processInnerResult sets this field, and Jackson's JsonIgnore keeps it out of the
     * serialized document.
     */
    @JsonIgnore
    List<Map<String, ValueModel>> variableSetVariablesFiltered;
    @ToString.Include
    ActivityDetails activityDetails;



    /**
     * The builder has no parameter for the filtered list, so it stays null until
     * processInnerResult runs.
     */
    @Builder
    public ActivityModel(String indexingId, Date indexingDate, ProcessDetails processDetails,
            Map<String, ValueModel> headerVariables, List<Map<String, ValueModel>> variableSetVariables, ActivityDetails activityDetails) {
        // The third superclass argument is always an empty list when built here.
        super(indexingId, indexingDate, Collections.emptyList());
        this.processDetails = processDetails;
        this.headerVariables = headerVariables;
        this.variableSetVariables = variableSetVariables;
        this.activityDetails = activityDetails;
    }

    @Override
    public ElasticDocumentModel toDocument() {
        // activityDetails and processDetails must be non-null, because their getters are called
        // here without checks.
        return ElasticDocumentModel.builder()
                .id(activityDetails.getActivityId())
                .index(ElasticUtils.buildIndexName(IndexPrefix.ACTIVITY, getProcessDetails().getPackageId(), getProcessDetails().getProcessDefId(), getActivityDetails().getActivityDefId()))
                .document(this)
                .documentVersion(activityDetails.getVersion())
                .build();
    }

    @Override
    public Map<String, Property> getCustomMapping() {
        // ImmutableMap.of holds these five entries. The nested type indexes each map in the
        // variable-set list as its own sub-document, and the keyword type gives the user id paths
        // exact-match values.
        return ImmutableMap.of(
            "variableSetVariables", NestedProperty.of(n -> n)._toProperty(),
            "processDetails.initiator.userId", KeywordProperty.of(k -> k)._toProperty(),
            "activityDetails.assignments.userId", KeywordProperty.of(k -> k)._toProperty(),
            "activityDetails.replacements.userId", KeywordProperty.of(k -> k)._toProperty(),
            "activityDetails.replacements.delegatedUserId", KeywordProperty.of(k -> k)._toProperty()
        );
    }

    @Override
    public void processInnerResult(Map<String, InnerHitsResult> innerResult) {
        // Each call replaces the earlier filtered list with the sets that ProcessModel reads from
        // the given inner hits.
        variableSetVariablesFiltered = ProcessModel.getVariableSetFromInnerResult(innerResult);
    }

}

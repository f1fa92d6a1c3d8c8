package com.valdador.pwfl.indexer.workflow.process.model;

import co.elastic.clients.elasticsearch._types.mapping.KeywordProperty;
import co.elastic.clients.elasticsearch._types.mapping.NestedProperty;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.InnerHitsResult;
import co.elastic.clients.json.JsonData;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.indexer.client.model.ElasticDocumentModel;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.model.AbstractDocument;
import com.valdador.pwfl.indexer.model.AbstractDocumentModel;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ProcessModel extends AbstractDocumentModel implements AbstractDocument {

    ProcessDetails processDetails;
    Map<String, ValueModel> headerVariables;
    /**
     * Each map is one variable set keyed by variable name; the nested mapping lets a query match
     * the fields of one set together.
     */
    List<Map<String, ValueModel>> variableSetVariables;

    /**
     * Filled only by processInnerResult; JsonIgnore keeps it out of Jackson serialization.
     */
    @JsonIgnore
    List<Map<String, ValueModel>> variableSetVariablesFiltered;

    @Builder
    public ProcessModel(String indexingId, Date indexingDate, ProcessDetails processDetails, Map<String, ValueModel> headerVariables,
                        List<Map<String, ValueModel>> variableSetVariables) {
        super(indexingId, indexingDate, Collections.emptyList());
        this.processDetails = processDetails;
        this.headerVariables = headerVariables;
        this.variableSetVariables = variableSetVariables;
    }

    @Override
    public ElasticDocumentModel toDocument() {
        // Needs processDetails to be set, since id, index name and version all come from it.
        return ElasticDocumentModel.builder()
                .id(processDetails.getProcessId())
                .index(ElasticUtils.buildIndexName(IndexPrefix.PROCESS, getProcessDetails().getPackageId(), getProcessDetails().getProcessDefId()))
                .document(this)
                .documentVersion(getProcessDetails().getVersion())
                .build();
    }

    @Override
    public Map<String, Property> getCustomMapping() {
        // A keyword field is matched as one exact value and is not analysed, so a user id is never
        // split into words.
        return ImmutableMap.of(
                "variableSetVariables", NestedProperty.of(nestedBuilder -> nestedBuilder)._toProperty(),
                "processDetails.initiator.userId", KeywordProperty.of(keywordBuilder -> keywordBuilder)._toProperty()
        );
    }

    @Override
    public void processInnerResult(Map<String, InnerHitsResult> innerResult) {
        // Replaces any earlier filtered list, so only the latest search's inner hits are held.
        this.variableSetVariablesFiltered = getVariableSetFromInnerResult(innerResult);
    }

    public static List<Map<String, ValueModel>> getVariableSetFromInnerResult(Map<String, InnerHitsResult> innerResult) {
        // The map must hold an entry named variableSetVariables, or the hits() call below throws
        // NullPointerException.
        InnerHitsResult variableSetVariablesResult = innerResult.get("variableSetVariables");
        // Hits with no source or with an empty JSON object are dropped, so the list can be shorter
        // than the hit count; hit order is kept.
        List<JsonObject> variableSetVariablesJsonObjects = variableSetVariablesResult.hits().hits()
                .stream()
                .map(Hit::source)
                .filter(Objects::nonNull)
                .map(JsonData::toJson)
                .map(JsonValue::asJsonObject)
                .filter(jsonObject -> !jsonObject.isEmpty())
                .collect(Collectors.toList());

        List<Map<String, ValueModel>> variablesList = new ArrayList<>();

        variableSetVariablesJsonObjects.forEach(variableSetVariablesJsonObject -> {
            // One map per nested hit; a HashMap does not keep the JSON key order.
            Map<String, ValueModel> valueModelMap = new HashMap<>();
            for (Map.Entry<String, JsonValue> entry : variableSetVariablesJsonObject.entrySet()) {
                // asJsonObject throws ClassCastException if a variable's value is not a JSON
                // object.
                JsonObject jsonObject = entry.getValue().asJsonObject();
                valueModelMap.put(entry.getKey(), ValueModel.fromJsonObject(jsonObject));
            }
            variablesList.add(valueModelMap);
        });
        return variablesList;
    }

    @Override
    public String toString() {
        // Prints only processDetails and leaves the variable maps out.
        return "ProcessModel(processDetails=" + this.getProcessDetails() + ")";
    }
}

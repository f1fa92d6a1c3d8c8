/*
 * Base for document payloads: it holds the indexing id and date shared by every document plus a
 * list of sort values, and requires subclasses to supply field mappings and to handle inner hit
 * results.
 */
package com.valdador.pwfl.indexer.model;

import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch.core.search.InnerHitsResult;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public abstract class AbstractDocumentModel {
    String indexingId;
    Date indexingDate;
    /**
     * Jackson skips these sort values when serializing, and this is the only field with a setter.
     */
    @JsonIgnore
    @Setter
    List<FieldValue> searchAfterSorters;

    @JsonIgnore
    public abstract Map<String, Property> getCustomMapping();

    @JsonIgnore
    public abstract void processInnerResult(Map<String, InnerHitsResult> result);
}

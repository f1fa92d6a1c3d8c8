/*
 * Bundles one document's id, target index name, version and payload model; Lombok generates the
 * builder, getters, toString and both constructors.
 */
package com.valdador.pwfl.indexer.client.model;

import com.valdador.pwfl.indexer.model.AbstractDocumentModel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Builder
@Getter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class ElasticDocumentModel {
    String id;
    String index;
    Long documentVersion;
    AbstractDocumentModel document;
}

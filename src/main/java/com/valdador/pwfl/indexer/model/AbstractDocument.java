/*
 * Implemented by documents that can package themselves into an ElasticDocumentModel for indexing.
 */
package com.valdador.pwfl.indexer.model;

import com.valdador.pwfl.indexer.client.model.ElasticDocumentModel;

public interface AbstractDocument {
    ElasticDocumentModel toDocument();
}

/*
 * Contract for storing, listing, matching and removing missing-document records, and for turning a
 * single record into indexing or deletion work.
 */
package com.valdador.pwfl.elastic.service;

import com.valdador.pwfl.elastic.ElasticMissingDocument;

import java.util.List;

public interface ElasticMissingDocumentService {
    Long save(ElasticMissingDocument elasticMissingDocument);
    List<ElasticMissingDocument> getAll();
    void delete(ElasticMissingDocument elasticMissingDocument);
    boolean exists(ElasticMissingDocument elasticMissingDocument);
    void indexMissingDocument(ElasticMissingDocument elasticMissingDocument);
    void deleteAll();
}

/*
 * Declares persistence for missing-document records: the inherited editable operations, a match
 * check and a wipe of all rows.
 */
package com.valdador.pwfl.elastic.dao;

import com.valdador.pwfl.elastic.ElasticMissingDocument;
import com.valdador.pwfl.support.EditableDao;

public interface ElasticMissingDocumentDao extends EditableDao<ElasticMissingDocument, Long> {
    boolean exists(ElasticMissingDocument elasticMissingDocument);
    void deleteAll();
}

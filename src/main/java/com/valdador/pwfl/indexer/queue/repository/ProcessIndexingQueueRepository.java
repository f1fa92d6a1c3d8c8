/*
 * Deletes process documents from Elasticsearch whose process id field matches any of the given
 * process ids, across the process indices.
 */
package com.valdador.pwfl.indexer.queue.repository;

import com.valdador.pwfl.elastic.search.field.ProcessField;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
public class ProcessIndexingQueueRepository extends AbstractIndexingQueueRepository<ProcessModel> {

    public void deleteByProcessIds(List<String> processIds) throws ElasticConnectionException, ElasticRequestException {
        // Fails fast while Elasticsearch is marked down, and a connection failure during the
        // delete marks it down, so later calls stop here too.
        if (!elasticConfig.isElasticWorks()) {
            throw new ElasticConnectionException();
        }
        try {
            deleteDocumentsByIndexPrefixAndField(IndexPrefix.PROCESS, ProcessField.ID.getFieldName(), processIds);
        } catch (ElasticConnectionException e) {
            elasticConfig.setElasticWorks(false);
            throw e;
        }
    }

}

package com.valdador.pwfl.indexer.queue.repository;

import co.elastic.clients.elasticsearch._types.Conflicts;
import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.query_dsl.TermsQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.TermsQueryField;
import co.elastic.clients.elasticsearch.core.DeleteByQueryRequest;

import com.google.common.collect.Lists;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.scheduledtask.logging.ScheduledTaskLoggerFactory;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.client.model.ElasticDocumentModel;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.exception.IndexingBatchSizeTooLargeException;
import com.valdador.pwfl.indexer.exception.IndexingRequestEntityTooLargeException;
import com.valdador.pwfl.indexer.model.AbstractDocument;
import com.valdador.pwfl.indexer.model.IndexPrefix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public abstract class AbstractIndexingQueueRepository<T extends AbstractDocument> {

    private static final int DEFAULT_BATCH_SIZE = 10000;

    protected ElasticClient elasticClient;

    protected ElasticConfig elasticConfig;

    private final Logger taskLog = ScheduledTaskLoggerFactory.getHistoryLogger();

    /**
     * Shared by every call on this instance; indexBatch halves it on an oversized request and
     * never restores it, so later calls reuse the smaller value.
     */
    protected int batchSize = DEFAULT_BATCH_SIZE;

    public Set<String> index(List<T> documents, boolean waitFor)
            throws ElasticConnectionException, IndexingBatchSizeTooLargeException, ElasticRequestException {
        // Returns before the elasticWorks check in indexBatch, so an empty list succeeds even
        // while Elasticsearch is marked down.
        if (documents.isEmpty()) {
            return Collections.emptySet();
        }
        log.info("Indexing [{}] documents", documents.size());
        taskLog.info("Indexing [{}] documents", documents.size());
        List<ElasticDocumentModel> mappedDocuments = documents.stream()
                .map(AbstractDocument::toDocument)
                .collect(Collectors.toList());

        return indexBatch(mappedDocuments, waitFor);
    }

    protected Set<String> indexBatch(List<ElasticDocumentModel> mappedDocuments, boolean waitFor)
            throws ElasticConnectionException, IndexingBatchSizeTooLargeException, ElasticRequestException {
        // Fails without sending anything once an earlier connection failure has cleared the
        // elasticWorks flag.
        if (!elasticConfig.isElasticWorks()) {
            throw new ElasticConnectionException();
        }
        Set<String> errorIds = new HashSet<>();
        // Shrinks by each batch the client accepts, so after an oversized-request failure it holds
        // the failing batch and everything after it.
        List<ElasticDocumentModel> mappedDocumentsWithoutIndexed = new ArrayList<>(mappedDocuments);
        try {
            // Consecutive batches with a shorter last one: 25000 documents at size 10000 give
            // 10000, 10000 and 5000.
            for (List<ElasticDocumentModel> elasticDocumentModels : Lists.partition(mappedDocuments, batchSize)) {
                Set<String> partOfErrorIds = new HashSet<>(elasticClient.index(elasticDocumentModels, waitFor));
                mappedDocumentsWithoutIndexed.removeAll(elasticDocumentModels);
                errorIds.addAll(partOfErrorIds);
            }
        } catch (IndexingRequestEntityTooLargeException e) {
            log.warn("Indexing batch size: " + batchSize + " is too large");
            taskLog.warn("Indexing batch size: " + batchSize + " is too large");
            // At size 1 a single document is already too large, and halving again would give 0,
            // which Lists.partition rejects.
            if(batchSize == 1){
                throw new IndexingBatchSizeTooLargeException("Indexing batch size has reached the minimum value");
            }
            // Integer halving reaches 1 after 13 steps (10000, 5000, 2500, ... 2, 1); if the
            // second 10000 batch of 25000 fails, the recursive call re-sends the remaining 15000
            // as three batches of 5000.
            batchSize = batchSize / 2;
            // retry the not yet indexed documents with the halved batch size
            errorIds.addAll(indexBatch(mappedDocumentsWithoutIndexed, waitFor));
        } catch (ElasticConnectionException e) {
            // Makes later indexBatch calls fail at the check above; error ids gathered from
            // earlier batches are not returned.
            elasticConfig.setElasticWorks(false);
            throw e;
        }
        return errorIds;
    }

    protected void deleteDocumentsByIndexPrefixAndField(IndexPrefix indexPrefix, String fieldName, List<String> fieldValues)
            throws ElasticRequestException, ElasticConnectionException {
        // Matches any of fieldValues, lets version conflicts skip documents instead of aborting,
        // refreshes afterwards, and turns the ELASTIC_REQUEST_TIMEOUT parameter into seconds, e.g.
        // 30 becomes "30s".
        DeleteByQueryRequest deleteByQueryRequest = DeleteByQueryRequest.of(builder -> builder
                .index(ElasticUtils.buildIndexName(indexPrefix, "*"))
                .query(query -> query.terms(TermsQuery.of(termsQuery -> termsQuery
                        .field(fieldName)
                        .terms(TermsQueryField.of(termsQueryField -> termsQueryField
                                .value(fieldValues.stream().map(FieldValue::of).collect(Collectors.toList())))))))
                .conflicts(Conflicts.Proceed)
                .refresh(true)
                .timeout(timeoutBuilder -> timeoutBuilder.time(SystemProperties.getLong(DefinedSystemParameter.ELASTIC_REQUEST_TIMEOUT).toString() + "s"))
        );

        // No elasticWorks check or connection-failure handling here; the subclass callers do both.
        elasticClient.deleteByQuery(deleteByQueryRequest);
    }

    @Autowired
    public void setElasticClient(ElasticClient elasticClient) {
        this.elasticClient = elasticClient;
    }

    @Autowired
    public void setElasticConfig(ElasticConfig elasticConfig) {
        this.elasticConfig = elasticConfig;
    }

}

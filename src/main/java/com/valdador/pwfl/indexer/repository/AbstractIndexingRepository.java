/*
 * Serves as the base for Elasticsearch repositories of one document type. It maps documents to
 * ElasticDocumentModel and indexes them in batches that shrink whenever the cluster rejects a
 * request as too large. It also offers delete-by-query, update-by-query, index deletion and
 * settings updates, all aimed at index-name wildcards built from an IndexPrefix. Spring injects
 * the client and config through setters, and both must be set before any call. The batch size and
 * the config's elastic-works flag are shared state that indexBatch changes and that later calls
 * see.
 */
package com.valdador.pwfl.indexer.repository;

import co.elastic.clients.elasticsearch._types.Conflicts;
import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.Script;
import co.elastic.clients.elasticsearch._types.ScriptLanguage;
import co.elastic.clients.elasticsearch._types.query_dsl.TermsQuery;
import co.elastic.clients.elasticsearch._types.query_dsl.TermsQueryField;
import co.elastic.clients.elasticsearch.core.DeleteByQueryRequest;
import co.elastic.clients.elasticsearch.core.UpdateByQueryRequest;
import co.elastic.clients.elasticsearch.indices.IndexSettings;
import co.elastic.clients.elasticsearch.indices.MappingLimitSettingsTotalFields;
import co.elastic.clients.elasticsearch.indices.PutIndicesSettingsRequest;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.util.ObjectBuilder;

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
import com.valdador.pwfl.indexer.exception.UpdateRequestException;
import com.valdador.pwfl.indexer.model.AbstractDocument;
import com.valdador.pwfl.indexer.model.IndexPrefix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public abstract class AbstractIndexingRepository<T extends AbstractDocument> {
    /**
     * Starting number of documents per bulk request; indexBatch only ever halves it.
     */
    private static final int DEFAULT_BATCH_SIZE = 10000;

    protected ElasticClient elasticClient;
    protected ElasticConfig elasticConfig;

    private final Logger taskLog = ScheduledTaskLoggerFactory.getHistoryLogger();

    /**
     * Instance-wide and mutable: once halved after an oversized request, later index calls on the
     * same repository start from the smaller size.
     */
    protected int batchSize = DEFAULT_BATCH_SIZE;

    public void index(List<T> documents, boolean waitFor) throws ElasticConnectionException, IndexingBatchSizeTooLargeException, ElasticRequestException {
        // An empty list returns before the elastic-works check, so it never throws.
        if (documents.isEmpty()) {
            return;
        }
        log.info("Indexing [{}] documents", documents.size());
        taskLog.info("Indexing [{}] documents", documents.size());
        List<ElasticDocumentModel> mappedDocuments = documents.stream().map(AbstractDocument::toDocument).collect(Collectors.toList());
        indexBatch(mappedDocuments, waitFor);
    }

    protected void indexBatch(List<ElasticDocumentModel> mappedDocuments, boolean waitFor) throws ElasticConnectionException, IndexingBatchSizeTooLargeException, ElasticRequestException {
        // Fails fast without contacting the cluster once an earlier connection error has cleared
        // the flag.
        if (!elasticConfig.isElasticWorks()) {
            throw new ElasticConnectionException();
        }

        // Tracks documents not yet sent successfully, so a retry after shrinking resends only the
        // remainder.
        List<ElasticDocumentModel> mappedDocumentsWithoutIndexed = new ArrayList<>(mappedDocuments);

        try {
            // Example: 25000 documents at size 10000 go out as 10000, 10000 and 5000; if the
            // second request is too large, the 15000 left are retried in batches of 5000.
            for (List<ElasticDocumentModel> elasticDocumentModels : Lists.partition(mappedDocuments, batchSize)) {
                elasticClient.index(elasticDocumentModels, waitFor);
                // removeAll drops every element equal to one in the sent batch, as decided by
                // ElasticDocumentModel.equals.
                mappedDocumentsWithoutIndexed.removeAll(elasticDocumentModels);
            }
        } catch (IndexingRequestEntityTooLargeException e) {
            log.warn("Indexing batch size: " + batchSize + " is too large");
            taskLog.warn("Indexing batch size: " + batchSize + " is too large");
            // Halving from 10000 reaches 1 after thirteen steps (10000, 5000, 2500, ... 4, 2, 1);
            // if a single document is still too large, the retries end here.
            if (batchSize == 1) {
                throw new IndexingBatchSizeTooLargeException("Indexing batch size has reached the minimum value");
            }
            batchSize = batchSize / 2;
            // The recursive call partitions the remainder again with the smaller size; exceptions
            // from the retry propagate to the caller.
            indexBatch(mappedDocumentsWithoutIndexed, waitFor);
        } catch (ElasticConnectionException e) {
            // Clearing the flag makes every later indexBatch call throw at the check above until
            // the flag is set true again elsewhere.
            elasticConfig.setElasticWorks(false);
            throw e;
        }
    }

    protected void deleteDocumentsByIndexPrefixAndField(IndexPrefix indexPrefix, String fieldName, List<String> fieldValues) throws ElasticRequestException, ElasticConnectionException {
        // Deletes matching documents from every index matching the prefix wildcard. Proceed keeps
        // version conflicts from aborting the request, refresh makes the deletions visible to
        // searches right after, and the timeout is the configured number of seconds.
        DeleteByQueryRequest deleteByQueryRequest = DeleteByQueryRequest.of(
                builder -> builder.index(ElasticUtils.buildIndexName(indexPrefix, "*"))
                        .query(query -> query.terms(TermsQuery.of(termsQuery -> termsQuery
                                .field(fieldName)
                                .terms(TermsQueryField.of(termsQueryField -> termsQueryField
                                        .value(fieldValues.stream().map(FieldValue::of).collect(Collectors.toList())))))))
                        .conflicts(Conflicts.Proceed)
                        .refresh(true)
                        .timeout(timeoutBuilder -> timeoutBuilder.time(SystemProperties.getLong(DefinedSystemParameter.ELASTIC_REQUEST_TIMEOUT).toString() + "s"))
        );
        elasticClient.deleteByQuery(deleteByQueryRequest);
    }

    protected boolean deleteIndexes(IndexPrefix indexPrefix) throws ElasticConnectionException, ElasticRequestException {
        // Removes all indexes whose names match the prefix wildcard and returns the client's
        // result.
        return elasticClient.deleteIndexes(ElasticUtils.buildIndexName(indexPrefix, "*"));
    }

    public void updateMaxResultWindowForAllIndexes(Long maxResultWindow) {
        // intValue narrows the Long, so values above Integer.MAX_VALUE wrap, and a null argument
        // throws NullPointerException.
        updateIndexSettings(settingsBuilder -> settingsBuilder.maxResultWindow(maxResultWindow.intValue()));
    }

    public void updateMaxInnerResultWindowForAllIndexes(Long maxInnerResultWindow) {
        updateIndexSettings(settingsBuilder -> settingsBuilder.maxInnerResultWindow(maxInnerResultWindow.intValue()));
    }

    public void updateMappingTotalFieldsLimitForAllIndexes(Long mappingTotalFieldsLimit) {
        updateIndexSettings(settingsBuilder -> settingsBuilder.mapping(mappingBuilder ->
                        mappingBuilder.totalFields(MappingLimitSettingsTotalFields.of(totalFieldsBuilder ->
                                totalFieldsBuilder.limit(mappingTotalFieldsLimit.intValue())))));
    }

    /**
     * Sends one settings update covering the wildcard pattern of every IndexPrefix value, so the
     * change reaches all indexes of all prefixes.
     */
    private void updateIndexSettings(Function<IndexSettings.Builder, ObjectBuilder<IndexSettings>> settings) {
        List<String> prefixesWithAsterisk = Arrays.stream(IndexPrefix.values())
                .map(prefix -> ElasticUtils.buildIndexName(prefix, "*"))
                .collect(Collectors.toList());
        PutIndicesSettingsRequest putIndicesSettingsRequest = PutIndicesSettingsRequest.of(builder ->
                builder.index(prefixesWithAsterisk)
                        .settings(settings));
        elasticClient.updateSettingsForIndexes(putIndicesSettingsRequest);
    }

    public void updateClusterPersistentSettings(Map<String, JsonData> settings) {
        elasticClient.updateClusterPersistentSettings(settings);
    }

    public JsonData getClusterPersistentSetting(String name) {
        return elasticClient.getClusterPersistentSetting(name);
    }

    public Long getKibanaShardsCount() {
        return elasticClient.getKibanaShardsCount();
    }

    /**
     * Starts a Painless update-by-query over the prefix's indexes without waiting for completion
     * and returns the Elasticsearch task id, which callers can use to follow the running task.
     */
    protected String updateDocumentsByIndexPrefixAndFields(IndexPrefix indexPrefix, String script) throws UpdateRequestException, ElasticConnectionException {
        UpdateByQueryRequest updateByQueryRequest = UpdateByQueryRequest.of(
                builder -> builder.index(ElasticUtils.buildIndexName(indexPrefix, "*"))
                        .script(Script.of(scriptBuilder -> scriptBuilder
                                .inline(inlineScriptBuilder -> inlineScriptBuilder
                                        .lang(ScriptLanguage.Painless)
                                        .source(script))))
                        .waitForCompletion(Boolean.FALSE)
        );
        return elasticClient.updateByQuery(updateByQueryRequest).task();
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

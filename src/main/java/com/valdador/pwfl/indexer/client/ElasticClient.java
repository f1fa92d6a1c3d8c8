/*
 * Wraps the Elasticsearch Java client for bulk indexing, search, counting, update and delete by
 * query, and index and cluster administration. Before documents are bulk-indexed, each target
 * index is created on first use with limits from system properties, two custom analyzers and three
 * dynamic templates. A ten-minute cache of index existence, shared by all callers, spares repeated
 * existence checks. Write, mapping and open/close methods turn transport failures (refused,
 * timed-out or closed connections, TLS handshake errors) into ElasticConnectionException and other
 * failures into request exceptions. Search, count, settings and lookup methods instead log and
 * rethrow the original exception, with checked ones passed on through Lombok's SneakyThrows.
 */
package com.valdador.pwfl.indexer.client;

import co.elastic.clients.elasticsearch.ElasticsearchAsyncClient;
import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.ElasticsearchException;
import co.elastic.clients.elasticsearch._types.Refresh;
import co.elastic.clients.elasticsearch._types.analysis.Analyzer;
import co.elastic.clients.elasticsearch._types.mapping.DynamicTemplate;
import co.elastic.clients.elasticsearch._types.mapping.FloatNumberProperty;
import co.elastic.clients.elasticsearch._types.mapping.KeywordProperty;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch._types.mapping.TextProperty;
import co.elastic.clients.elasticsearch.cat.indices.IndicesRecord;
import co.elastic.clients.elasticsearch.core.BulkResponse;
import co.elastic.clients.elasticsearch.core.CountRequest;
import co.elastic.clients.elasticsearch.core.CountResponse;
import co.elastic.clients.elasticsearch.core.DeleteByQueryRequest;
import co.elastic.clients.elasticsearch.core.DeleteByQueryResponse;
import co.elastic.clients.elasticsearch.core.SearchRequest;
import co.elastic.clients.elasticsearch.core.SearchResponse;
import co.elastic.clients.elasticsearch.core.UpdateByQueryRequest;
import co.elastic.clients.elasticsearch.core.UpdateByQueryResponse;
import co.elastic.clients.elasticsearch.core.search.Hit;
import co.elastic.clients.elasticsearch.core.search.HitsMetadata;
import co.elastic.clients.elasticsearch.indices.ExistsRequest;
import co.elastic.clients.elasticsearch.indices.IndexState;
import co.elastic.clients.elasticsearch.indices.MappingLimitSettingsTotalFields;
import co.elastic.clients.elasticsearch.indices.PutIndicesSettingsRequest;
import co.elastic.clients.elasticsearch.tasks.GetTasksResponse;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.transport.ElasticsearchTransport;

import com.google.common.collect.ImmutableMap;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.scheduledtask.logging.ScheduledTaskLoggerFactory;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.indexer.client.model.ElasticDocumentModel;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.exception.IndexingRequestEntityTooLargeException;
import com.valdador.pwfl.indexer.exception.UpdateRequestException;
import com.valdador.pwfl.indexer.model.AbstractDocumentModel;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.Sneaky;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.net.ssl.SSLHandshakeException;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.ConnectionClosedException;
import org.apache.http.conn.ConnectTimeoutException;
import org.elasticsearch.client.ResponseException;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ElasticClient {

    /**
     * HTTP status Payload Too Large, which index() turns into
     * IndexingRequestEntityTooLargeException so callers can react, for example by sending smaller
     * batches.
     */
    private static final int HTTP_REQUEST_TOO_LARGE_CODE = 413;

    /**
     * Second logger that copies errors into the scheduled-task history, so failures show up there
     * as well as in the application log.
     */
    private final Logger taskLog = ScheduledTaskLoggerFactory.getHistoryLogger();

    @Autowired
    private ElasticsearchClient nativeClient;
    @Autowired
    private ElasticsearchAsyncClient nativeAsyncClient;
    @Autowired
    private CacheFactory cacheFactory;

    // caches whether an index already exists, so it is not checked or created on every request
    private PlusWorkflowCache<String, Boolean> indexExistenceMap;

    /**
     * Builds the existence cache after injection, because cacheFactory is not yet set when the
     * constructor runs; any method that reaches indexExistenceMap before this would hit a null
     * field.
     */
    @PostConstruct
    protected void init() {
        // Entries expire ten minutes after being written, so an index deleted or created outside
        // this class is noticed again within ten minutes, or at once after
        // cleanIndexExistenceCache.
        this.indexExistenceMap = cacheFactory.createCache(
                SystemCacheId.ELASTIC_INDEXES_CACHE,
                DefaultCacheConfig.builder()
                        .expireAfterWrite(Duration.ofMinutes(10))
                        .build()
        );
    }

    /**
     * Returns the ids of documents the bulk call rejected; an empty set means every document was
     * accepted. Failures of the whole request are thrown instead, so a caller sees either
     * per-document ids or an exception, never both.
     */
    public Set<String> index(List<ElasticDocumentModel> documents, boolean waitFor) throws ElasticConnectionException,
            IndexingRequestEntityTooLargeException, ElasticRequestException {
        Set<String> errorIds = new HashSet<>();

        try {
            // Each document's index is made sure to exist before the bulk request is sent. The
            // existence cache keeps this cheap when many documents share one index.
            for (ElasticDocumentModel document : documents)
                createIndex(document);

            BulkResponse bulkResponse = nativeClient.bulk(b -> {
                documents.forEach(document -> {
                    log.debug("DTO indexed in Elastic: [{}]", document);
                    // The operation is an index (create-or-replace) keyed by the document id, so
                    // sending the same id twice overwrites the earlier version instead of failing.
                    b.operations(op -> op
                            .index(idx -> idx
                                    .index(document.getIndex())
                                    .id(document.getId())
                                    .document(document.getDocument())
                            )
                    );
                    // Refresh is a setting of the whole bulk request, so setting it inside the
                    // loop simply sets the same value once per document. With WaitFor the call
                    // returns only after the changes are visible to search; with an empty list it
                    // is never set.
                    if (waitFor) {
                        b.refresh(Refresh.WaitFor);
                    }
                });
                return b;
            });

            // errors() is false only when no item failed, which lets the common case skip walking
            // the items.
            if (!bulkResponse.errors()) {
                return errorIds;
            }

            // Items are matched to documents by id, so if two documents in one batch share an id,
            // one entry in the returned set stands for both.
            bulkResponse.items().forEach(item -> {
                if (item.error() != null) {
                    errorIds.add(item.id());
                    log.error("Error during indexing document of id: {} of index: {}: {}",
                            item.id(),
                            item.index(),
                            item.error()
                    );
                }
            });

            return errorIds;
        } catch (ConnectException | ConnectTimeoutException |
                 SocketTimeoutException | ConnectionClosedException |
                 SSLHandshakeException e
        ) {
            throw new ElasticConnectionException(e);
        } catch (ElasticConnectionException | ElasticRequestException e) {
            throw e;
        } catch (ResponseException e) {
            // Only a 413 status gets its own exception; any other HTTP error status becomes a
            // plain ElasticRequestException.
            if (e.getResponse().getStatusLine().getStatusCode() == HTTP_REQUEST_TOO_LARGE_CODE) {
                throw new IndexingRequestEntityTooLargeException();
            }
            throw new ElasticRequestException(e);
        } catch (Exception e) {
            throw new ElasticRequestException(e);
        }
    }

    /**
     * Unlike index(), failures are not translated and per-item errors are not collected; the
     * caller must check the returned BulkResponse itself. The builder lambda runs while the
     * request is being built, so each createIndex call happens synchronously on the calling thread
     * before anything is sent.
     */
    public CompletableFuture<BulkResponse> indexAsync(List<ElasticDocumentModel> documents) {
        return nativeAsyncClient.bulk(b -> {
            documents.forEach(document -> {
                // createIndex declares checked exceptions, which a builder lambda cannot throw
                // directly, so the call goes through Sneaky.throwing.
                Sneaky.throwing(() -> createIndex(document));
                b.operations(op -> op
                        .index(idx -> idx
                                .index(document.getIndex())
                                .id(document.getId())
                                .document(document.getDocument())
                        )
                );
            });
            return b;
        });
    }

    /**
     * The indexExists call is outside the try block, so its exceptions reach the caller unwrapped.
     * Only failures from the create and mapping calls are translated by the catches below.
     */
    private void createIndex(ElasticDocumentModel document) throws
            ElasticConnectionException,
            ElasticRequestException {
        if (indexExists(document.getIndex())) {
            return;
        }

        try {
            // Result window limits and the total field limit are read from system properties on
            // each creation, so a changed value affects only indexes created afterwards.
            nativeClient.indices().create(b -> b
                    .index(document.getIndex())
                    .settings(sb -> sb.maxResultWindow(
                                    SystemProperties.getLong(DefinedSystemParameter.ELASTIC_MAX_RESULT_WINDOW).intValue()
                            )
                            .maxInnerResultWindow(
                                    SystemProperties.getLong(DefinedSystemParameter.ELASTIC_MAX_INNER_RESULT_WINDOW).intValue()
                            )
                            .mapping(mb -> mb
                                    .totalFields(MappingLimitSettingsTotalFields.of(tfb -> tfb
                                            .limit(SystemProperties.getLong(
                                                            DefinedSystemParameter.ELASTIC_MAPPING_TOTAL_FIELDS_LIMIT
                                                    ).intValue()
                                            )))
                            )
                            .analysis(ab -> ab
                                    .analyzer(createTextNormalizator())
                            )
                    )
            );

            // The mapping is put as a separate step after creation; if it fails, the newly created
            // index is deleted again, so the next call creates it with both steps.
            try {
                // The mapping combines the document's own explicit properties with the three
                // dynamic templates, which cover fields the explicit properties do not name.
                nativeClient.indices().putMapping(mb -> mb
                        .index(document.getIndex())
                        .properties(document.getDocument().getCustomMapping())
                        .dynamicTemplates(
                                this.createDateToTextMappingTemplate(),
                                this.createTextNormalizationTemplate(),
                                this.createNumericCoercionTemplate()
                        )
                );
            } catch (Exception e) {
                try {
                    nativeClient.indices().delete(db -> db.index(document.getIndex()));
                } catch (Exception deleteException) {
                    // A failed delete is attached to the mapping error as suppressed, so the
                    // original cause is the one thrown and both stay visible in the stack trace.
                    e.addSuppressed(deleteException);
                }
                throw e;
            }
            // Marked as existing only after both steps succeed, so a failed attempt leaves no
            // cached true and the next call retries creation.
            indexExistenceMap.put(document.getIndex(), true);
        } catch (ConnectException | ConnectTimeoutException |
                 SocketTimeoutException | ConnectionClosedException |
                 SSLHandshakeException e
        ) {
            throw new ElasticConnectionException(e);
        } catch (Exception e) {
            throw new ElasticRequestException(e);
        }
    }

    /**
     * Defines two analyzers that both use the keyword tokenizer, which keeps the whole value as
     * one token. textNormalizator also uppercases it, so "Foo Bar" becomes the single term "FOO
     * BAR" and matches "foo bar" on the whole value. keywordExtraNormalizator keeps "Foo Bar"
     * unchanged as one term.
     */
    public ImmutableMap<String, Analyzer> createTextNormalizator() {
        return ImmutableMap.of(
                "textNormalizator",
                Analyzer.of(ab -> ab
                        .custom(cb -> cb
                                .filter("uppercase")
                                        .tokenizer("keyword")
                                )
                ),
                "keywordExtraNormalizator",
                Analyzer.of(ab -> ab
                        .custom(cb -> cb
                                .tokenizer("keyword")
                                )
                )
        );
    }

    /**
     * Applies only to fields whose name matches "text" and whose string value dynamic date
     * detection takes as a date. These become text with a keyword sub-field instead of a date
     * field. Values longer than 256 characters are left out of the keyword sub-field.
     */
    public ImmutableMap<String, DynamicTemplate> createDateToTextMappingTemplate() {
        return ImmutableMap.of(
                "dateToTextMapping",
                DynamicTemplate.of(b -> b
                        .match("text")
                        .matchMappingType("date")
                        .mapping(TextProperty.of(fb -> fb
                                        .fields("keyword", KeywordProperty
                                                .of(kb -> kb
                                                        .ignoreAbove(256)
                                                )._toProperty()
                                        )
                                )._toProperty()
                        )
                )
        );
    }

    /**
     * Every dynamically added string field becomes text with three sub-fields. keyword is for
     * exact match and sorting, limited to values of at most 256 characters. normalized uses the
     * uppercasing whole-value analyzer and keyword_extra the unchanged whole-value one. The
     * analyzer names must match the keys in createTextNormalizator, or index creation fails.
     */
    public ImmutableMap<String, DynamicTemplate> createTextNormalizationTemplate() {
        return ImmutableMap.of(
                "textNormalization",
                DynamicTemplate.of(b -> b
                        .matchMappingType("string")
                        .mapping(TextProperty.of(fb -> fb.fields(ImmutableMap.of(
                                "keyword", KeywordProperty
                                        .of(kb -> kb
                                                .ignoreAbove(256)
                                        )._toProperty(),
                                "normalized", TextProperty
                                        .of(tb -> tb
                                                .analyzer("textNormalizator")
                                        )._toProperty(),
                                "keyword_extra", TextProperty
                                        .of(tb -> tb
                                                .analyzer("keywordExtraNormalizator")
                                        )._toProperty()
                        )))._toProperty()
                        )
                )
        );
    }

    /**
     * A field first seen holding a JSON integer is mapped as float rather than long, so a later
     * value such as 5.5 is stored as a fraction rather than cut to 5. Float keeps about seven
     * significant digits, so whole numbers above 16,777,216 are indexed with rounding; the stored
     * source keeps the exact value.
     */
    public ImmutableMap<String, DynamicTemplate> createNumericCoercionTemplate() {
        return ImmutableMap.of(
                "numericCoercion",
                DynamicTemplate.of(b -> b
                        .matchMappingType("long")
                        .mapping(FloatNumberProperty.of(fb -> fb)._toProperty())
                )
        );
    }

    /**
     * Both true and false are cached. A cached false is overwritten by createIndex once it creates
     * the index.
     */
    private boolean indexExists(String index) throws ElasticConnectionException, ElasticRequestException {
        try {
            // The loader runs only on a cache miss; its checked exceptions come back wrapped in an
            // ExecutionException, which is caught below.
            return indexExistenceMap.get(index, () -> {
                try {
                    boolean exists = nativeClient.indices().exists(
                            b -> b.index(index)
                    ).value();
                    indexExistenceMap.put(index, exists);
                    return exists;
                } catch (ConnectException | ConnectTimeoutException | SocketTimeoutException |
                         ConnectionClosedException | SSLHandshakeException e) {
                    throw new ElasticConnectionException(e);
                } catch (Exception e) {
                    throw new ElasticRequestException(e);
                }
            });
        } catch (ExecutionException e) {
            // The connection and request exceptions thrown by the loader are unwrapped so callers
            // get the same types as from the rest of the class; any other cause becomes a request
            // exception.
            if (e.getCause() instanceof ElasticConnectionException connectionException) {
                throw connectionException;
            } else if (e.getCause() instanceof ElasticRequestException requestException) {
                throw requestException;
            } else {
                throw new ElasticRequestException(e);
            }
        }
    }

    /**
     * The returned count comes from the response's deleted field. Only connection failures are
     * also written to the task history log.
     */
    public Long deleteByQuery(DeleteByQueryRequest deleteByQueryRequest)
            throws ElasticRequestException, ElasticConnectionException {
        try {
            log.debug("Elastic delete by query: " + deleteByQueryRequest.toString());
            DeleteByQueryResponse response = nativeClient.deleteByQuery(deleteByQueryRequest);
            Long deleted = response.deleted();
            log.debug("Number of documents deleted in Elastic: " + deleted);
            return deleted;
        } catch (ConnectException | ConnectTimeoutException |
                 SocketTimeoutException | ConnectionClosedException |
                 SSLHandshakeException e
        ) {
            logConnectionClosed();
            throw new ElasticConnectionException(e);
        } catch (Exception e) {
            throw new ElasticRequestException(e);
        }
    }

    /**
     * ElasticsearchException is unchecked, so it is caught explicitly. Any other runtime exception
     * passes through unwrapped.
     */
    public UpdateByQueryResponse updateByQuery(UpdateByQueryRequest updateByQueryRequest)
            throws UpdateRequestException, ElasticConnectionException {
        try {
            // ResponseException and server-side ElasticsearchException are treated as request
            // problems, while any other IOException is reported as a connection failure.
            return nativeClient.updateByQuery(updateByQueryRequest);
        } catch (ResponseException e) {
            throw new UpdateRequestException(e);
        } catch (ElasticsearchException e) {
            throw new UpdateRequestException(e);
        } catch (IOException e) {
            logConnectionClosed();
            throw new ElasticConnectionException(e);
        }
    }

    /**
     * The argument is sent as the index expression as-is, so whatever names or patterns the server
     * accepts there are deleted. The existence cache is not cleared here; use
     * cleanIndexExistenceCache afterwards, or createIndex may skip creating a deleted index for up
     * to ten minutes.
     */
    public boolean deleteIndexes(String prefix) throws ElasticConnectionException, ElasticRequestException {
        try {
            var response = nativeClient.indices().delete(b -> b
                    .index(prefix)
            );
            return response.acknowledged();
        } catch (ConnectException | ConnectTimeoutException |
                 SocketTimeoutException | ConnectionClosedException |
                 SSLHandshakeException e
        ) {
            logConnectionClosed();
            throw new ElasticConnectionException(e);
        } catch (Exception e) {
            throw new ElasticRequestException(e);
        }
    }

    /**
     * Returns only the hits of the current page, with no total.
     */
    @SneakyThrows
    public List<AbstractDocumentModel> search(SearchRequest searchRequest,
                                              Class<? extends AbstractDocumentModel> responseModel) {
        HitsMetadata<? extends AbstractDocumentModel> hitsMetadata = getHitsMetadata(searchRequest, responseModel);
        return getDocumentsFromHits(hitsMetadata.hits());
    }

    public CountedResult<AbstractDocumentModel> searchCounted(SearchRequest searchRequest,
                                                              Class<? extends AbstractDocumentModel> responseModel) {
        HitsMetadata<? extends AbstractDocumentModel> hitsMetadata = getHitsMetadata(searchRequest, responseModel);
        List<AbstractDocumentModel> documents = getDocumentsFromHits(hitsMetadata.hits());
        // total is absent when the request turns off total-hit tracking, and then requireNonNull
        // throws. By default the server counts exactly only up to 10,000 hits and reports a lower
        // bound beyond that, so the count passed to CountedResult is capped unless the request
        // sets trackTotalHits.
        return new CountedResult<>(Objects.requireNonNull(hitsMetadata.total()).value(), documents);
    }

    @SneakyThrows
    private HitsMetadata<? extends AbstractDocumentModel> getHitsMetadata(SearchRequest searchRequest,
                                                                          Class<? extends AbstractDocumentModel> responseModel) {
        // Both search variants share this path, so the query is logged and timed the same way for
        // each.
        log.debug("Elastic search query: " + searchRequest.toString());
        SearchResponse<? extends AbstractDocumentModel> searchResponse;
        try {
            Instant start = Instant.now();
            searchResponse = nativeClient.search(searchRequest, responseModel);
            Instant finish = Instant.now();
            log.debug("Elastic search query time: " + Duration.between(start, finish).toMillis() + "ms");
        } catch (ElasticsearchException e) {
            // Error metadata is logged first, and the same exception is then rethrown unchanged.
            // Any other IOException goes to the caller without logging.
            handleElasticsearchException(e);
            throw e;
        } catch (ConnectionClosedException e) {
            logConnectionClosed();
            throw e;
        }
        return searchResponse.hits();
    }

    private List<AbstractDocumentModel> getDocumentsFromHits(
            List<? extends Hit<? extends AbstractDocumentModel>> hits
    ) {
        return hits.stream().map(hit -> {
            // source is null when the request excludes _source. The assert catches this only with
            // assertions enabled; otherwise the next line throws NullPointerException.
            AbstractDocumentModel abstractDocumentModel = hit.source();
            assert abstractDocumentModel != null;
            // Keeps the hit's sort values on the model so the caller can pass them as search_after
            // to fetch the next page.
            abstractDocumentModel.setSearchAfterSorters(hit.sort());
            if (!hit.innerHits().isEmpty())
                abstractDocumentModel.processInnerResult(hit.innerHits());
            return abstractDocumentModel;
        }).collect(Collectors.toList());
    }

    /**
     * Returns the number of matching documents, with the same logging, timing and error handling
     * as search.
     */
    @SneakyThrows
    public long count(CountRequest countRequest) {
        log.debug("Elastic count query: " + countRequest.toString());

        CountResponse countResponse;
        try {
            Instant start = Instant.now();
            countResponse = nativeClient.count(countRequest);
            Instant finish = Instant.now();
            log.debug("Elastic count query time: " + Duration.between(start, finish).toMillis() + "ms");
        } catch (ElasticsearchException e) {
            handleElasticsearchException(e);
            throw e;
        } catch (ConnectionClosedException e) {
            logConnectionClosed();
            throw e;
        }
        return countResponse.count();
    }

    /**
     * Gathers the extra fields of the server's error body into "key: value" lines and logs them as
     * one entry, since they often say more than the message (for example which index or shard
     * failed).
     */
    private void handleElasticsearchException(ElasticsearchException e) {
        List<String> metadata = e.error().metadata().entrySet().stream()
                .map(entry -> entry.getKey() + ": " + entry.getValue().toString())
                .collect(Collectors.toList());
        log.error("ElasticsearchException metadata:");
        log.error(String.join("\n", metadata));
    }

    /**
     * Used where a closed or lost connection is detected, so the outage also appears in the
     * scheduled-task history.
     */
    private void logConnectionClosed() {
        log.error("Connection to the elastic is closed");
        taskLog.error("Connection to the elastic is closed");
    }

    @SneakyThrows
    public void updateSettingsForIndexes(PutIndicesSettingsRequest settingsRequest) {
        try {
            nativeClient.indices().putSettings(settingsRequest);
        } catch (ConnectionClosedException e) {
            logConnectionClosed();
            throw e;
        } catch (ElasticsearchException e) {
            log.error("Index settings update error: " + e.getMessage());
            taskLog.error("Index settings update error: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Transient settings last until the cluster restarts; updateClusterPersistentSettings below
     * writes ones that survive restarts.
     */
    @SneakyThrows
    public void updateClusterTransientSettings(Map<String, JsonData> settings) {
        try {
            nativeClient.cluster().putSettings(b -> b
                    .transient_(settings)
            );
        } catch (ConnectionClosedException e) {
            logConnectionClosed();
            throw e;
        } catch (ElasticsearchException e) {
            log.error("Transient cluster settings update error: " + e.getMessage());
            taskLog.error("Transient cluster settings update error: " + e.getMessage());
            throw e;
        }
    }

    @SneakyThrows
    public void updateClusterPersistentSettings(Map<String, JsonData> settings) {
        try {
            nativeClient.cluster().putSettings(b -> b
                    .persistent(settings)
            );
        } catch (ConnectionClosedException e) {
            logConnectionClosed();
            throw e;
        } catch (ElasticsearchException e) {
            log.error("Persistent cluster settings update error: " + e.getMessage());
            taskLog.error("Persistent cluster settings update error: " + e.getMessage());
            throw e;
        }
    }

    @SneakyThrows
    public JsonData getClusterPersistentSetting(String name) {
        try {
            Map<String, JsonData> settingsMap = nativeClient.cluster()
                    .getSettings(b -> b.flatSettings(true)).persistent();
            return settingsMap.getOrDefault(name, null);
        } catch (ConnectionClosedException e) {
            logConnectionClosed();
            throw e;
        } catch (IOException e) {
            log.error("Persistent cluster get settings value: " + e.getMessage());
            taskLog.error("Persistent cluster get settings value: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Asks the server directly and does not use or fill the existence cache. With several names,
     * the exists API answers true only if every listed index exists.
     */
    @SneakyThrows
    public boolean indexesExists(List<String> indexes) {
        try {
            return nativeClient
                    .indices()
                    .exists(ExistsRequest.of(b -> b.index(indexes)))
                    .value();
        } catch (ConnectionClosedException e) {
            logConnectionClosed();
            throw e;
        }
    }

    /**
     * A closed index rejects reads and writes until openIndex is called. The existence cache is
     * left as is, since a closed index still exists.
     */
    @SneakyThrows
    public void closeIndex(String indexName) {
        try {
            nativeClient.indices().close(b -> b
                    .index(indexName)
            );
        } catch (ConnectException | ConnectTimeoutException |
                 SocketTimeoutException | ConnectionClosedException |
                 SSLHandshakeException e
        ) {
            logConnectionClosed();
            throw new ElasticConnectionException(e);
        } catch (Exception e) {
            throw new ElasticRequestException(e);
        }
    }

    @SneakyThrows
    public void openIndex(String indexName) {
        try {
            nativeClient.indices().open(b -> b
                    .index(indexName)
            );
        } catch (ConnectException | ConnectTimeoutException |
                 SocketTimeoutException | ConnectionClosedException |
                 SSLHandshakeException e
        ) {
            logConnectionClosed();
            throw new ElasticConnectionException(e);
        } catch (Exception e) {
            throw new ElasticRequestException(e);
        }
    }

    /**
     * Unlike the mapping step in createIndex, a failure here does not delete the index and does
     * not change the existence cache.
     */
    @SneakyThrows
    public void putMapping(
            String index,
            Map<String, Property> properties,
            List<Map<String, DynamicTemplate>> dynamicTemplates
    ) {
        try {
            nativeClient.indices().putMapping(b -> b
                    .index(index)
                    .properties(properties)
                    .dynamicTemplates(dynamicTemplates)
            );
        } catch (ConnectException | ConnectTimeoutException |
                 SocketTimeoutException | ConnectionClosedException |
                 SSLHandshakeException e
        ) {
            logConnectionClosed();
            throw new ElasticConnectionException(e);
        } catch (Exception e) {
            throw new ElasticRequestException(e);
        }
    }

    /**
     * Returns only the index names reported by the cat API for the pattern, in the order the
     * server lists them.
     */
    @SneakyThrows
    public List<String> getIndicesByPattern(String pattern) {
        try {
            return nativeClient.cat().indices(b -> b
                            .index(pattern)
                    ).valueBody().stream()
                    .map(IndicesRecord::index)
                    .toList();
        } catch (ElasticsearchException e) {
            log.error("No indices found for pattern: " + pattern + " error: " + e.getMessage());
            taskLog.error("No indices found for pattern: " + pattern + " error: " + e.getMessage());
            throw e;
        } catch (ConnectionClosedException e) {
            logConnectionClosed();
            throw e;
        }
    }

    /**
     * Reports unavailability as false instead of throwing, so it can serve as a health check; only
     * IOException and ElasticsearchException are turned into false.
     */
    public boolean ping() {
        try {
            return nativeClient.ping().value();
        } catch (IOException | ElasticsearchException e) {
            logConnectionClosed();
            log.warn("Elastic seems unavailable, exception occurred while pinging server", e);
            return false;
        }
    }

    /**
     * Counts over every index matching ".*", that is names starting with a dot, and returns the
     * number of shards the count touched, not a document count.
     */
    @SneakyThrows
    public Long getKibanaShardsCount() {
        try {
            CountResponse response = nativeClient.count(b -> b
                    .index(".*")
            );
            return response.shards().total().longValue();
        } catch (IOException e) {
            log.error("Error while getting kibana shards count from elastic: " + e.getMessage());
            taskLog.error("Error while getting kibana shards count from elastic: " + e.getMessage());
            throw e;
        }
    }

    /**
     * taskId is the "node:number" identifier the server returns for a task started without waiting
     * for completion; the response tells whether it has finished and holds its result.
     */
    @SneakyThrows
    public GetTasksResponse checkTaskResult(String taskId) {
        try {
            return nativeClient.tasks().get(b -> b.taskId(taskId));
        } catch (IOException e) {
            log.error("Error while getting task result from elastic: " + e.getMessage());
            taskLog.error("Error while getting task result from elastic: " + e.getMessage());
            throw e;
        }
    }

    @SneakyThrows
    public List<Hit<Void>> searchIds(SearchRequest request) {
        SearchResponse<Void> response;
        try {
            response = nativeClient.search(request, Void.class);
        } catch (ElasticsearchException e) {
            handleElasticsearchException(e);
            throw e;
        } catch (ConnectionClosedException e) {
            logConnectionClosed();
            throw e;
        }
        return response.hits().hits();
    }

    /**
     * Drops every cached existence entry, so the next index call for any index asks the server
     * again and recreates the index if it is gone.
     */
    public void cleanIndexExistenceCache() {
        indexExistenceMap.invalidateAll();
    }

    @SneakyThrows
    public IndexState getIndexConfiguration(String indexName) {
        try {
            // The response is keyed by concrete index name, so an alias or pattern passed as
            // indexName gives null here.
            return nativeClient.indices().get(b -> b.index(indexName)).get(indexName);
        } catch (ConnectionClosedException e) {
            logConnectionClosed();
            throw e;
        } catch (ElasticsearchException e) {
            log.error("Error while getting index configuration: " + e.getMessage());
            taskLog.error("Error while getting index configuration: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Each transport is closed in its own try block, so a failure closing the synchronous client
     * still lets the asynchronous one close; failures are only logged, so shutdown goes on.
     */
    @PreDestroy
    public void closeRestApi() {
        try {
            nativeClient._transport().close();
        } catch (IOException e) {
            log.warn("Failed to close underlying rest client", e);
        }

        try {
            nativeAsyncClient._transport().close();
        } catch (IOException e) {
            log.warn("Failed to close underlying async rest client", e);
        }
    }

}

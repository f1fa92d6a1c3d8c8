/*
 * Adds a keyword_extra subfield to every text field of the process and activity indices, then
 * re-indexes their documents in place so the subfield gets populated. Each index is handled in
 * turn: it is closed, given new analysis settings and reopened, then its mapping is changed,
 * recursing through object and nested properties, and three dynamic templates are applied. Finally
 * an asynchronous update_by_query runs and is polled until it finishes. A failure on one index is
 * logged and collected, and the loop moves on to the next index. The
 * ELASTIC_USE_KEYWORD_EXTRA_FIELD system parameter is set to "true" only when no index failed and
 * the run was not canceled.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import co.elastic.clients.elasticsearch._types.Conflicts;
import co.elastic.clients.elasticsearch._types.mapping.DynamicTemplate;
import co.elastic.clients.elasticsearch._types.mapping.NestedProperty;
import co.elastic.clients.elasticsearch._types.mapping.ObjectProperty;
import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch._types.mapping.TextProperty;
import co.elastic.clients.elasticsearch.core.UpdateByQueryRequest;
import co.elastic.clients.elasticsearch.core.UpdateByQueryResponse;
import co.elastic.clients.elasticsearch.indices.IndexSettings;
import co.elastic.clients.elasticsearch.indices.IndexState;
import co.elastic.clients.elasticsearch.indices.PutIndicesSettingsRequest;
import co.elastic.clients.elasticsearch.tasks.GetTasksResponse;

import com.valdador.pwfl.activity.Categories;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.context.CancelationHandler;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.model.IndexPrefix;

import jakarta.json.JsonArray;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
public class UpdateKeywordExtraFieldTask {

    /**
     * Name of the subfield added under each text field; a text field that already has it is
     * skipped, so a rerun only touches fields added since.
     */
    private static final String KEYWORD_EXTRA = "keyword_extra";
    /**
     * Analyzer assigned to the new subfield; the mapping update relies on the analysis settings
     * applied earlier in updateIndex.
     */
    private static final String KEYWORD_EXTRA_NORMALIZATOR = "keywordExtraNormalizator";

    @Autowired
    private ElasticClient elasticClient;
    @Autowired
    private ElasticConfig elasticConfig;
    @Autowired
    private SystemParameterService systemParameterService;

    /**
     * Assigned at the start of execute and read by the helper methods, so the helpers only work
     * after execute has set them.
     */
    private Logger log;
    private CancelationHandler cancelationHandler;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder
                .id("update-keyword-extra-task")
                .name("update_keyword_extra_task_name")
                .description("update_keyword_extra_task_desc")
                .category(Categories.ELASTICSEARCH)
                .cancelable()
                .create();
    }

    /**
     * Returns a failed result when Elasticsearch is disabled, when the run is canceled, or when
     * any index fails; otherwise it flips the system parameter and returns success with an empty
     * message.
     */
    public ScheduledTaskResult execute(ProgressHolder progressHolder, CancelationHandler cancelationHandler, Logger taskLog) {
        Instant taskStartTime = Instant.now();
        this.log = taskLog;
        this.cancelationHandler = cancelationHandler;

        // Checked before any index is looked up, so a disabled configuration changes nothing.
        if (!elasticConfig.isEnabled()) {
            return new ScheduledTaskResult(MessageHelper.getMessage("elastic_disabled_in_properties_error"), false);
        }

        List<String> indices = getIndicesToUpdate();
        log.info("Found " + indices.size() + " indices to update.");

        // Settings and templates are built once and reused for every index.
        IndexSettings indexSettings = createIndexSettings();
        List<Map<String, DynamicTemplate>> dynamicTemplates = createDynamicTemplates();

        int totalIndices = indices.size();
        List<String> failedIndices = new ArrayList<>();

        for (int i = 0; i < totalIndices; i++) {
            // Cancellation is checked here only between indices; during an update_by_query the
            // polling loop checks it and throws, which marks that index failed before this check
            // returns the canceled result.
            if (cancelationHandler.isCanceled()) {
                return new ScheduledTaskResult(MessageHelper.getMessage("update_keyword_extra_task_canceled"), false);
            }
            String index = indices.get(i);
            String prefix = "[" + index + "] ";

            Instant indexStartTime = Instant.now();
            // Each index's exception is caught so the remaining indices are still processed; an
            // index that failed partway may already be closed and reopened or have its new
            // mapping.
            try {
                updateIndex(prefix, index, indexSettings, dynamicTemplates);
                log.info(prefix + "Successfully updated index. Time: " + Duration.between(indexStartTime, Instant.now()).toMillis() + "ms");
            } catch (Exception e) {
                log.error(prefix + "Error updating index: " + e.getMessage(), e);
                failedIndices.add(index);
            }

            // With 4 indices, progress after the second is 2 / 4 = 0.5; with no indices the loop
            // never runs and progress is not set.
            double progress = (double) (i + 1) / totalIndices;
            progressHolder.setProgress(Math.min(progress, 1.0));
        }

        // Any failure leaves the system parameter untouched, so a later run can retry; already
        // updated text fields are skipped then.
        if (!failedIndices.isEmpty()) {
            String errorMessage = "Error updating indices: " + String.join(", ", failedIndices);
            log.error(errorMessage);
            return new ScheduledTaskResult(errorMessage, false);
        }

        // Reached also when no index matched the patterns.
        SystemParameter keywordExtraParam = systemParameterService.getParameter(DefinedSystemParameter.ELASTIC_USE_KEYWORD_EXTRA_FIELD.getKey());
        systemParameterService.updateValue("true", keywordExtraParam);

        Instant finishTaskTime = Instant.now();
        log.trace("Updating keyword extra total time: " + Duration.between(taskStartTime, finishTaskTime).toMillis() + "ms");

        return new ScheduledTaskResult("", true);
    }

    /**
     * Process indices come first, then activity indices, which sets the processing order.
     */
    private List<String> getIndicesToUpdate() {
        List<String> indices = new ArrayList<>();
        indices.addAll(elasticClient.getIndicesByPattern(ElasticUtils.buildIndexName(IndexPrefix.PROCESS, "*")));
        indices.addAll(elasticClient.getIndicesByPattern(ElasticUtils.buildIndexName(IndexPrefix.ACTIVITY, "*")));
        return indices;
    }

    /**
     * Only the analysis section is set, holding the analyzer built by createTextNormalizator.
     */
    private IndexSettings createIndexSettings() {
        return IndexSettings.of(is -> is
                .analysis(ab -> ab.analyzer(elasticClient.createTextNormalizator()))
        );
    }

    /**
     * Elasticsearch applies the first matching dynamic template, so the order of these three
     * entries matters.
     */
    private List<Map<String, DynamicTemplate>> createDynamicTemplates() {
        List<Map<String, DynamicTemplate>> dynamicTemplates = new ArrayList<>();
        dynamicTemplates.add(elasticClient.createDateToTextMappingTemplate());
        dynamicTemplates.add(elasticClient.createTextNormalizationTemplate());
        dynamicTemplates.add(elasticClient.createNumericCoercionTemplate());
        return dynamicTemplates;
    }

    private void updateIndex(String prefix, String index, IndexSettings settings, List<Map<String, DynamicTemplate>> dynamicTemplates) throws Exception {
        // analysis settings can only be changed while the index is closed
        closeIndex(prefix, index);
        // Settings are applied while the index is closed, and it must be reopened before the
        // mapping update and update_by_query, which need an open index. openIndex runs even if
        // updateSettings throws, so the index does not stay closed.
        try {
            updateSettings(prefix, index, settings);
        } finally {
            openIndex(prefix, index);
        }
        // The mapping is updated before update_by_query so that re-indexing each document fills
        // the new subfield.
        updateMapping(prefix, index, dynamicTemplates);
        reindexDocuments(prefix, index);
    }

    /**
     * A closed index rejects reads and writes until openIndex runs.
     */
    private void closeIndex(String prefix, String index) {
        log.info(prefix + "Closing index");
        elasticClient.closeIndex(index);
    }

    private void updateSettings(String prefix, String index, IndexSettings settings) {
        log.info(prefix + "Updating settings");
        PutIndicesSettingsRequest settingsRequest = PutIndicesSettingsRequest.of(psr -> psr
                .index(index)
                .settings(settings)
        );
        elasticClient.updateSettingsForIndexes(settingsRequest);
    }

    private void openIndex(String prefix, String index) {
        log.info(prefix + "Opening index");
        elasticClient.openIndex(index);
    }

    private void updateMapping(String prefix, String index, List<Map<String, DynamicTemplate>> dynamicTemplates) {
        log.info(prefix + "Updating mapping");
        IndexState indexState = elasticClient.getIndexConfiguration(index);
        // Missing mappings only log an error and return, so the reindex still runs and the index
        // counts as updated.
        if (indexState.mappings() == null) {
            log.error(prefix + "Mappings for index " + index + " are null, skipping mapping update");
            return;
        }
        Map<String, Property> properties = indexState.mappings().properties();
        // An empty parent path marks the top level, so full paths begin with the bare field name.
        Map<String, Property> propertiesToUpdate = getPropertiesToUpdate(prefix, properties, "");
        Instant putMappingStart = Instant.now();
        // Both branches call putMapping, so the dynamic templates are applied even when no text
        // field needs the subfield.
        if (!propertiesToUpdate.isEmpty()) {
            log.info(prefix + "Found " + propertiesToUpdate.size() + " top-level properties to update in mapping");
            elasticClient.putMapping(index, propertiesToUpdate, dynamicTemplates);
        } else {
            log.info(prefix + "No mapping updates needed (only applying dynamic templates)");
            elasticClient.putMapping(index, new HashMap<>(), dynamicTemplates);
        }
        log.trace(prefix + "Putting mapping in elastic: " + Duration.between(putMappingStart, Instant.now()).toMillis() + "ms");
    }

    private void reindexDocuments(String prefix, String index) throws Exception {
        log.info(prefix + "Running update_by_query");
        // Conflicts.Proceed counts version conflicts instead of aborting, waitForCompletion(false)
        // returns a task id at once, and refresh(true) refreshes the index once the update
        // finishes.
        UpdateByQueryRequest ubqRequest = UpdateByQueryRequest.of(ubqr -> ubqr
                .index(index)
                .conflicts(Conflicts.Proceed)
                .query(q -> q.matchAll(ma -> ma))
                .refresh(true)
                .waitForCompletion(false)
        );
        Instant ubqStart = Instant.now();
        UpdateByQueryResponse response = elasticClient.updateByQuery(ubqRequest);

        String taskId = response.task();
        // Without a task id nothing is awaited and the method returns normally, so the index is
        // treated as updated.
        if (taskId != null && !taskId.isEmpty()) {
            log.info(prefix + "Update by query task submitted with ID: " + taskId);
            waitForTaskCompletion(prefix, taskId);
        } else {
            log.warn(prefix + "Update by query did not return a task ID.");
        }
        log.trace(prefix + "Update by query in elastic: " + Duration.between(ubqStart, Instant.now()).toMillis() + "ms");
    }

    /**
     * Throws when the wait is canceled, when the task reports an error, or when its response lists
     * any document failures.
     */
    private void waitForTaskCompletion(String prefix, String taskId) throws Exception {
        boolean completed = false;
        // Polls every 500 ms with no timeout; the wait ends when the task completes or the
        // scheduled task is canceled.
        while (!completed) {
            // Checked before each sleep, so a cancellation is noticed within one polling interval
            // plus one status call.
            if (cancelationHandler.isCanceled()) {
                throw new UpdateKeywordExtraTaskException("Task " + taskId + " wait canceled");
            }
            Thread.sleep(500);
            GetTasksResponse taskResponse = elasticClient.checkTaskResult(taskId);
            completed = taskResponse.completed();

            if (completed) {
                // An error at task level or per-document failures reported in the task response
                // fail the index.
                if (taskResponse.error() != null) {
                    throw new UpdateKeywordExtraTaskException("Task " + taskId + " failed: " + taskResponse.error().reason());
                }
                // Failures are read from the JSON form of the task's response; when there is no
                // response, only the error check above applies.
                JsonArray failures = taskResponse.response() != null
                        ? taskResponse.response().toJson().asJsonObject().getJsonArray("failures") : null;
                if (failures != null && !failures.isEmpty()) {
                    throw new UpdateKeywordExtraTaskException("Task " + taskId + " reported " + failures.size() + " document failures");
                }
                log.info(prefix + "Task " + taskId + " completed successfully.");
            }
        }
    }

    /**
     * Returns only the properties that need changing, keyed by their simple names and mirroring
     * the object and nested structure; for example, an object "a" with a text child "b" lacking
     * the subfield yields {a: object{b: text}}, logged as "a.b". Property types other than text,
     * object and nested are ignored.
     */
    private Map<String, Property> getPropertiesToUpdate(String prefix, Map<String, Property> properties, String parentPath) {
        Map<String, Property> propertiesToUpdate = new HashMap<>();
        if (properties == null) {
            return propertiesToUpdate;
        }

        properties.forEach((name, property) -> {
            String fullPath = parentPath.isEmpty() ? name : parentPath + "." + name;
            if (property.isText()) {
                updateTextProperty(prefix, propertiesToUpdate, name, property.text(), fullPath);
            } else if (property.isObject()) {
                updateContainerProperty(prefix, propertiesToUpdate, name, property.object().properties(), fullPath, false);
            } else if (property.isNested()) {
                updateContainerProperty(prefix, propertiesToUpdate, name, property.nested().properties(), fullPath, true);
            }
        });
        return propertiesToUpdate;
    }

    private void updateTextProperty(String prefix, Map<String, Property> propertiesToUpdate, String name, TextProperty textProperty, String fullPath) {
        // The existing subfields are copied into a new HashMap so the new entry can be added
        // without changing the TextProperty read from the index.
        Map<String, Property> fields = textProperty.fields() != null ? new HashMap<>(textProperty.fields()) : new HashMap<>();
        if (!fields.containsKey(KEYWORD_EXTRA)) {
            log.info(prefix + "Found field to update: " + fullPath);
            // The subfield is itself a text field that uses the extra analyzer.
            fields.put(KEYWORD_EXTRA, TextProperty.of(ntb -> ntb
                    .analyzer(KEYWORD_EXTRA_NORMALIZATOR)
            )._toProperty());

            // A new TextProperty is built that carries over the analyzers, fields and the text
            // options that cannot be changed on an existing field.
            propertiesToUpdate.put(name, TextProperty.of(tp -> tp
                    .analyzer(textProperty.analyzer())
                    .searchAnalyzer(textProperty.searchAnalyzer())
                    .searchQuoteAnalyzer(textProperty.searchQuoteAnalyzer())
                    .index(textProperty.index())
                    .norms(textProperty.norms())
                    .termVector(textProperty.termVector())
                    .indexOptions(textProperty.indexOptions())
                    .store(textProperty.store())
                    .positionIncrementGap(textProperty.positionIncrementGap())
                    .indexPhrases(textProperty.indexPhrases())
                    .indexPrefixes(textProperty.indexPrefixes())
                    .fields(fields)
            )._toProperty());
        }
    }

    /**
     * Recurses into the container's children and adds the container only when some descendant
     * changed; it then holds just the changed children, and isNested chooses a nested or an object
     * type.
     */
    private void updateContainerProperty(String prefix, Map<String, Property> propertiesToUpdate, String name, Map<String, Property> children, String fullPath, boolean isNested) {
        Map<String, Property> nestedToUpdate = getPropertiesToUpdate(prefix, children, fullPath);
        if (!nestedToUpdate.isEmpty()) {
            Property property = isNested
                    ? NestedProperty.of(np -> np.properties(nestedToUpdate))._toProperty()
                    : ObjectProperty.of(op -> op.properties(nestedToUpdate))._toProperty();
            propertiesToUpdate.put(name, property);
        }
    }

}

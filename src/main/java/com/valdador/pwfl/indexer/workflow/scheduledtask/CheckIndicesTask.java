/*
 * Scheduled task that checks the configuration of the environment's process and activity
 * Elasticsearch indices. It lists indices matching both name patterns and fetches each index's
 * state through ElasticClient. An index is marked invalid when its settings lack the analyzers
 * textNormalizator and keywordExtraNormalizator, or its mappings lack the dynamic templates
 * textNormalization and dateToTextMapping. Progress is reported after each index, and the result
 * succeeds only when every index passes. Invalid names go to the task log, while the result
 * message gives only counts.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import co.elastic.clients.elasticsearch._types.analysis.Analyzer;
import co.elastic.clients.elasticsearch._types.mapping.DynamicTemplate;
import co.elastic.clients.elasticsearch._types.mapping.TypeMapping;
import co.elastic.clients.elasticsearch.indices.IndexSettings;
import co.elastic.clients.elasticsearch.indices.IndexState;

import com.valdador.pwfl.activity.Categories;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.model.IndexPrefix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
public class CheckIndicesTask {

    @Autowired
    private ElasticClient elasticClient;

    @Autowired
    private ElasticConfig elasticConfig;

    /**
     * Assigned from the task's logger at the start of execute, before any check, so the helper
     * methods write into the task log.
     */
    private Logger log;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder
                .id("check-indices-task")
                .name("check_indices_task_name")
                .description("check_indices_task_desc")
                .category(Categories.ELASTICSEARCH)
                .create();
    }

    public ScheduledTaskResult execute(ProgressHolder progressHolder, Logger taskLog) {
        this.log = taskLog;
        if (!elasticConfig.isEnabled()) {
            return createFailureResult(MessageHelper.getMessage("elastic_disabled_in_properties_error"));
        }

        // Get all indices for the current environment
        List<String> indexNames = new ArrayList<>();
        // Two patterns are queried, one per prefix, and their results are simply appended to one
        // list.
        indexNames.addAll(elasticClient.getIndicesByPattern(ElasticUtils.buildIndexName(IndexPrefix.PROCESS, "*")));
        indexNames.addAll(elasticClient.getIndicesByPattern(ElasticUtils.buildIndexName(IndexPrefix.ACTIVITY, "*")));

        // The environment name is used here only in log and result messages.
        String environmentName = elasticConfig.getEnvironmentName();
        log.info("Checking indices for environment: " + environmentName);

        // Finding no index is reported as a failure rather than as a check that trivially passes.
        if (indexNames.isEmpty()) {
            String message = String.format("No indices found for environment: %s", environmentName);
            log.error(message);
            return createFailureResult(message);
        }

        log.info("Found " + indexNames.size() + " indices to verify");

        // Verify configuration of all indices
        List<String> invalidIndices = collectInvalidIndices(indexNames, progressHolder);

        // Prepare result
        return createVerificationResult(indexNames.size(), invalidIndices);
    }

    /**
     * Checks the indices one by one and reports progress as the fraction checked so far. Example:
     * with 4 indices, progress goes 0.25, 0.5, 0.75, 1.0, and Math.min keeps it from exceeding 1.
     * Execute has already rejected an empty list, so the division never divides by zero.
     */
    private List<String> collectInvalidIndices(List<String> indexNames, ProgressHolder progressHolder) {
        List<String> invalidIndices = new ArrayList<>();
        AtomicInteger indicesAlreadyChecked = new AtomicInteger(0);
        for (String indexName : indexNames) {
            if (!verifyIndexConfiguration(indexName)) {
                invalidIndices.add(indexName);
            }
            double progress = (double) indicesAlreadyChecked.addAndGet(1) / indexNames.size();
            progress = Math.min(progress, 1d);
            progressHolder.setProgress(progress);
        }
        return invalidIndices;
    }

    /**
     * Success reports only the total. Failure logs each invalid name on its own line but limits
     * the result message to the two counts, for example 2 invalid out of 10 checked.
     */
    private ScheduledTaskResult createVerificationResult(int totalCount, List<String> invalidIndices) {
        if (invalidIndices.isEmpty()) {
            String message = String.format("All indices (%d) have correct configuration", totalCount);
            log.info(message);
            return new ScheduledTaskResult(message, true);

        } else {
            log.warn(String.format("Found %d indices with invalid configuration out of %d checked:\n%s",
                    invalidIndices.size(),
                    totalCount,
                    String.join("\n", invalidIndices)));
            return createFailureResult(String.format(
                    "Found %d indices with invalid configuration out of %d checked. More details can be found in the scheduled task logs.",
                    invalidIndices.size(), totalCount));
        }
    }

    /**
     * An index whose state cannot be fetched counts as invalid. Checks stop at the first failure,
     * so an index missing both an analyzer and a template logs only the analyzer warning.
     */
    private boolean verifyIndexConfiguration(String indexName) {
        IndexState indexConfig = elasticClient.getIndexConfiguration(indexName);
        if (indexConfig == null) {
            log.warn("Cannot retrieve configuration for index: " + indexName);
            return false;
        }

        // Verify analyzer configuration
        if (!hasValidAnalyzer(indexName, indexConfig)) {
            return false;
        }

        // Verify dynamic templates configuration
        if (!hasValidDynamicTemplates(indexName, indexConfig)) {
            return false;
        }

        log.debug("Index " + indexName + " passed all configuration checks");
        return true;
    }

    /**
     * Walks settings.index().analysis().analyzer() and treats a null at any level as no analyzers
     * defined. Only the presence of the two analyzer names is checked, not their definitions, and
     * only the first missing name is logged.
     */
    private boolean hasValidAnalyzer(String indexName, IndexState indexConfig) {
        // Check for analyzer in the settings
        IndexSettings settings = indexConfig.settings();

        if (settings == null || settings.index() == null ||
                settings.index().analysis() == null ||
                settings.index().analysis().analyzer() == null) {
            log.warn("Index " + indexName + " does not have defined analyzers");
            return false;
        }

        Map<String, Analyzer> analyzerMap = settings.index().analysis().analyzer();

        // Check if this index has the 'textNormalizator' analyzer
        if (!analyzerMap.containsKey("textNormalizator")) {
            log.warn("Index " + indexName + " does not have defined analyzer 'textNormalizator'");
            return false;
        }

        // Check if this index has the 'keywordExtraNormalizator' analyzer
        if (!analyzerMap.containsKey("keywordExtraNormalizator")) {
            log.warn("Index " + indexName + " does not have defined analyzer 'keywordExtraNormalizator'");
            return false;
        }

        return true;
    }

    /**
     * An absent or empty dynamic template list fails outright; otherwise both named templates must
     * be present, checked in order.
     */
    private boolean hasValidDynamicTemplates(String indexName, IndexState indexConfig) {
        // Get mappings for this index
        TypeMapping mappings = indexConfig.mappings();

        if (mappings == null || mappings.dynamicTemplates() == null || mappings.dynamicTemplates().isEmpty()) {
            log.warn("Index " + indexName + " does not have defined dynamic templates");
            return false;
        }

        List<Map<String, DynamicTemplate>> dynamicTemplates = mappings.dynamicTemplates();

        // Verify that the 'textNormalization' dynamic template exists
        if (!hasDynamicTemplate(dynamicTemplates, "textNormalization")) {
            log.warn("Index " + indexName + " does not have defined dynamic template 'textNormalization'");
            return false;
        }

        // Verify that the 'dateToTextMapping' dynamic template exists
        if (!hasDynamicTemplate(dynamicTemplates, "dateToTextMapping")) {
            log.warn("Index " + indexName + " does not have defined dynamic template 'dateToTextMapping'");
            return false;
        }

        return true;
    }

    /**
     * Each list element is a map keyed by template name, so the name may appear in any element; an
     * empty list returns false.
     */
    private boolean hasDynamicTemplate(List<Map<String, DynamicTemplate>> dynamicTemplates, String templateName) {
        return dynamicTemplates.stream()
                .anyMatch(template -> template.containsKey(templateName));
    }

    /**
     * Every failure result in this task is built here, with the success flag set to false.
     */
    private ScheduledTaskResult createFailureResult(String message) {
        return new ScheduledTaskResult(message, false);
    }
}

/*
 * Registers a scheduled task in the Elasticsearch category that clears old entries from the
 * Elastic queue history. definition declares the task and its integer parameter
 * "preserved-history-days", which defaults to 7. execute receives that value, checks that
 * Elasticsearch is enabled and that the day count is positive, then passes a cutoff date to the
 * queue service's deleteAlreadyIndexedEntries.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import com.valdador.pwfl.activity.Categories;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.elastic.service.ElasticQueueService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
public class CleanUpElasticQueueHistoryTask {

    @Autowired
    private ElasticQueueService elasticQueueService;

    @Autowired
    private MessageHelperBean messageHelperBean;

    @Autowired
    private ElasticConfig elasticConfig;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder.id("clean-up-elastic-queue-history-task")
                .name("clean-up-elastic-queue-history-task-name")
                .description("clean-up-elastic-queue-history-task-desc")
                .category(Categories.ELASTICSEARCH)
                .parameter().id("preserved-history-days")
                .name("clean-up-elastic-queue-history-task-preserved-history-days-name")
                .description("clean-up-elastic-queue-history-task-preserved-history-days-desc")
                .type(Types.INTEGER)
                .defaultValue(7)
                .create()
        .create();
    }

    public ScheduledTaskResult execute(@Param("preserved-history-days") int preservedHistoryDays) {
        // When Elasticsearch is disabled, a failed result is returned without touching the queue;
        // this message comes from the static MessageHelper rather than the injected bean.
        if (!elasticConfig.isEnabled()) {
            return new ScheduledTaskResult(MessageHelper.getMessage("elastic_disabled_in_properties_error"), false);
        }

        // Zero or negative counts are rejected because they would put the cutoff at now or in the
        // future.
        if (preservedHistoryDays <= 0) {
            return new ScheduledTaskResult(messageHelperBean.getMessage("clean-up-elastic-queue-history-task-invalid-days"), false);
        }

        // Example: with 7 days and now at noon on the 10th UTC, the cutoff is noon on the 3rd; the
        // Instant subtracts exact 24-hour days, so time zones play no part.
        Instant momentDaysAgo = Instant.now().minus(preservedHistoryDays, ChronoUnit.DAYS);
        // The service takes a java.util.Date, and epoch milliseconds carry the cutoff over to it.
        Date dateDaysAgo = new Date(momentDaysAgo.toEpochMilli());

        elasticQueueService.deleteAlreadyIndexedEntries(dateDaysAgo);

        // A successful run returns an empty message.
        return new ScheduledTaskResult("", true);
    }

}

/*
 * Scheduled, cancelable task that reindexes every document class in turn through
 * DocumentClassIndexerService and logs the combined totals. definition registers a single boolean
 * parameter, forceRecreate, defaulting to false, which is passed unchanged to each class's reindex
 * call. execute adds each class's IndexingResult into one running total and then reports the
 * reindexed and failed counts from it.
 */
package com.valdador.pwfl.archive.scheduledtask;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.scheduledtask.service.DocumentClassIndexerService;
import com.valdador.pwfl.archive.scheduledtask.service.IndexingResult;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
public class IndexAllExistingDocuments {

    @Autowired
    DocumentClassService documentClassService;

    @Autowired
    DocumentClassIndexerService documentClassIndexerService;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder
                .id("index-all-existing-documents-task-id")
                .name("index-all-existing-documents-task-name")
                .description("index-all-existing-documents-description")
                .cancelable()
                .parameter()
                .id("forceRecreate")
                .name("index-existing-documents-task-forceRecreate-name")
                .description("index-existing-documents-task-forceRecreate-description")
                .type(Types.BOOLEAN)
                .defaultValue("false")
                .create();
    }


    public void execute(@Param(value = "forceRecreate") Boolean forceRecreate, Logger log, ScheduledTaskContext context) {
        IndexingResult totalIndexingResult = new IndexingResult();
        // No isIndexing check is made here, unlike the single-class task; every class returned is
        // handed to reindexDocumentClass.
        List<DocumentClass> documentClasses = documentClassService.getAll();
        for (DocumentClass documentClass : documentClasses) {
            // Cancellation is tested only before each class, and the same context is handed to the
            // indexer; totals from classes already finished are still logged after a break.
            if (context.getCancelationHandler().isCanceled())
                break;
            log.info("Próba indeksowania klasy o id " + documentClass.getId() + " i nazwie " + documentClass.getName());
            IndexingResult indexingResult = documentClassIndexerService.reindexDocumentClass(log, context, documentClass, forceRecreate);
            // Each class's counts are summed into the running total, so the final log covers all
            // classes processed.
            totalIndexingResult.add(indexingResult);
        }

        AtomicLong reindexedDocuments = totalIndexingResult.getReindexedDocuments();
        AtomicLong failedDocuments = totalIndexingResult.getFailedDocuments();

        // Each total is logged only when above zero, so a run that indexes nothing writes no
        // summary.
        if (reindexedDocuments.get() > 0)
            log.info("Poprawnie zaindeksowano dokumenty: " + reindexedDocuments.get());
        // The AtomicLong is concatenated directly, and its string form is the plain number.
        if (failedDocuments.get() > 0)
            log.info("Z powodu błędu nie zaindeksowano dokumentów: " + failedDocuments);
    }
}

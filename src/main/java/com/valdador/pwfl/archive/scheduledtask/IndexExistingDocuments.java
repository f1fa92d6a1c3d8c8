/*
 * Scheduled, cancelable task that reindexes a single document class, optionally only the documents
 * whose file name matches a regular expression. definition registers three parameters: a required
 * string documentclassid, an optional documentmask defaulting to empty, and an optional
 * forceRecreate defaulting to false. execute parses the id, loads the class and requires indexing
 * to be enabled on it. It then passes a name filter to reindexDocumentClass and logs the reindexed
 * and failed totals.
 */
package com.valdador.pwfl.archive.scheduledtask;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.context.ScheduledTaskContext;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.scheduledtask.service.DocumentClassIndexerService;
import com.valdador.pwfl.archive.scheduledtask.service.IndexingResult;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

@ScheduledTask
public class IndexExistingDocuments {

    @Autowired
    FileFinder fileFinder;

    @Autowired
    FileService fileService;

    @Autowired
    DocumentClassService documentClassService;

    @Autowired
    DocumentFinder documentFinder;

    @Autowired
    DocumentClassIndexerService documentClassIndexerService;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder
                .id("index-existing-documents-task-id")
                .name("index-existing-documents-task-name")
                .description("index-existing-documents-description")
                .cancelable()
                .parameter()
                .id("documentclassid")
                .name("index-existing-documents-task-documentClassId-name")
                .description("index-existing-documents-task-documentClassId-description")
                .type(Types.STRING)
                .create()
                .parameter()
                .id("documentmask")
                .name("index-existing-documents-task-documentMask-name")
                .description("index-existing-documents-task-documentMask-description")
                .type(Types.STRING)
                .defaultValue("")
                .optional()
                .create()
                .parameter()
                .id("forceRecreate")
                .name("index-existing-documents-task-forceRecreate-name")
                .description("index-existing-documents-task-forceRecreate-description")
                .type(Types.BOOLEAN)
                .defaultValue("false")
                .optional()
                .create();
    }

    public void execute(@Param(value = "documentclassid") String documentClassId,
                        @Param(value = "documentmask") String documentMask,
                        @Param(value = "forceRecreate") Boolean forceRecreate,
                        Logger log, ScheduledTaskContext context) {

        // The id arrives as a string parameter, so a non-numeric value such as "12a" fails here
        // with NumberFormatException.
        Long docClassId = Long.valueOf(documentClassId);
        DocumentClass documentClass = documentClassService.get(docClassId);
        // Assert.isTrue throws IllegalArgumentException with this message when indexing is off; a
        // null class would fail with NullPointerException before the check.
        Assert.isTrue(documentClass.isIndexing(), "Klasa dokumentów o id: " + documentClassId + " nie ma włączonego indeksowania");
        log.info("Próba indeksowania klasy o id " + documentClass.getId() + " o nazwie " + documentClass.getName());
        // The lambda is the per-document filter; documents for which it returns false are not
        // passed on for indexing by this call.
        IndexingResult indexingResult = documentClassIndexerService.reindexDocumentClass(log, context, documentClass, forceRecreate, document -> {
            // A blank or missing mask accepts every document.
            if (StringUtils.isBlank(documentMask)) {
                return true;
            }
            // String.matches must match the whole name, so ".*\.pdf" accepts "a.pdf" while "pdf"
            // does not, and an invalid pattern throws PatternSyntaxException on the first document
            // tested.
            return document.getFileName().matches(documentMask);
        });

        AtomicLong reindexedDocuments = indexingResult.getReindexedDocuments();
        AtomicLong failedDocuments = indexingResult.getFailedDocuments();

        // Each total is logged only when above zero, so a run with no matches writes no summary.
        if (reindexedDocuments.get() > 0)
            log.info("Poprawnie zaindeksowano dokumenty: " + reindexedDocuments.get());
        if (failedDocuments.get() > 0)
            log.info("Z powodu błędu nie zaindeksowano dokumentów: " + failedDocuments);
    }
}

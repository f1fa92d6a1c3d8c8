/*
 * Scheduled, cancelable task that gives a random UUID to every file of one document class that
 * still lacks a GUID. definition registers the task keys and one integer parameter,
 * documentclassid. execute counts the remaining files and stops early at zero. Otherwise it
 * repeatedly fetches up to BATCH_SIZE such files, sets and saves each GUID in one Hibernate
 * transaction per batch, and stops when a fetch comes back empty or the thread is interrupted.
 */
package com.valdador.pwfl.archive.scheduledtask;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
@Slf4j
public class GenerateDocumentGuid {

    /**
     * Caps both the rows fetched per query and the files updated per transaction.
     */
    private final static int BATCH_SIZE = 5000;

    @Autowired
    private FileFinder fileFinder;

    @Autowired
    private FileService fileService;

    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder
                .id("generate-document-guid")
                .name("generate-document-guid-name")
                .description("generate-document-guid-desc")
                .cancelable()
                .parameter()
                .id("documentclassid")
                .name("generate-document-guid-documentClassId-name")
                .description("generate-document-guid-documentClassId-description")
                .type(Types.INTEGER)
                .create();
    }

    public void execute(@Param(value = "documentclassid") Long documentClassId, org.apache.log4j.Logger log) {
        long processedCount = 0;
        // The count only feeds the early exit and the log lines; the loop itself ends on an empty
        // fetch, so files left without a GUID in the meantime are also handled and processedCount
        // can end above this total.
        long totalFilesToProcess = fileService.countFilesWithoutGuid(documentClassId);

        if (totalFilesToProcess == 0) {
            log.info("No documents found without GUID");
            return;
        }

        log.info(String.format(
                "Starting GUID generation for document class %s. Number of files to process: %s",
                documentClassId, totalFilesToProcess
        ));

        // Each batch gets a GUID, so the next query returns the files still without one
        while (true) {
            // Cancellation is seen only between batches, so a batch that has started is finished
            // and committed first.
            if (Thread.currentThread().isInterrupted()) {
                log.info(String.format(
                        "GUID generation for document class %s cancelled. Files processed: %s",
                        documentClassId, processedCount
                ));
                return;
            }

            List<WfFile> files = fileFinder.getDocumentsWithoutGuidFromDocumentClass(
                    documentClassId,
                    BATCH_SIZE
            );

            // Termination depends on each batch's GUIDs being saved before the next query;
            // otherwise the same files would be fetched again on every pass.
            if (files.isEmpty()) {
                break;
            }

            TransactionWrapper.get().doInHibernateTransaction(session -> {
                files.forEach(this::generateGuidForFile);
            });

            processedCount += files.size();

            log.debug(String.format("Processed %s files (total: %s)", processedCount, totalFilesToProcess));
        }

        log.info(String.format(
                "Completed GUID generation for document class %s. Total files processed: %s",
                documentClassId, processedCount
        ));
    }

    /**
     * Every file gets its own fresh random UUID, and updateFile persists it inside the surrounding
     * batch transaction.
     */
    private void generateGuidForFile(WfFile file) {
        file.setGuid(UUID.randomUUID());
        fileService.updateFile(file);
    }
}

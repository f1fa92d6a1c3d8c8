/*
 * Transaction callback that, after a Shark transaction commits, checks whether the attached file
 * has a newer version. If so, it re-points the process attachment to the newest file. Only
 * afterCommit does work; the other callbacks are empty. Equality and hash code use fileId alone,
 * so two instances for the same file are equal.
 */
package com.valdador.pwfl.shark;

import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronization;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.beans.ConstructorProperties;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Lombok generates a constructor taking fileId and annotates it with ConstructorProperties naming
 * that parameter.
 */
@RequiredArgsConstructor(onConstructor=@__(@ConstructorProperties({"fileId"}))) @Slf4j
public class ActivityDocumentDoSynchronization implements SharkTransactionSynchronization {

    private final Long fileId;

    @Override
    public void beforeCommit(ExtendedSharkTransaction transaction) {
    }

    @Override
    public void afterCommit() {
        log.info("Synchronizing file (id: {}) to newest file", fileId);
        // Lookups run inside a Hibernate transaction obtained from TransactionWrapper.get(). A
        // missing file, version or newest file logs a warning and ends the callback without
        // changes.
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            // Find newest file id

            FileService fileService = SpringContext.getBean(FileService.class);
            WfFile file = fileService.getFile(fileId, "version");
            if (file == null) {
                log.warn("Could not find file by id {}, skipping version synchronization", fileId);
                return;
            }
            WfFileVersion fileVersion = file.getVersion();
            if (fileVersion == null) {
                log.warn("Could not find file version for file by id {}, skipping version synchronization", fileId);
                return;
            }
            WfFile newestFile = fileVersion.getNewestFile();
            if (newestFile == null) {
                log.warn("Could not find newest file in file version by id {} (from file by id {}), skipping version synchronization", fileVersion.getId(), fileId);
                return;
            }
            Long newestFileId = newestFile.getId();
            // Example: for attached file 5 whose newest file is 8, the attachment is updated to 8,
            // with file 8's uploader passed along; if both ids are equal nothing is updated.
            if (!Objects.equals(fileId, newestFileId)) {
                // A newer file exists in repo, attached file must be updated
                log.info("Detected newer file (id: {}) for file (id: {}) after shark transaction commit, updating already attached file in process", newestFileId, fileId);
                FileSaver fileSaver = SpringContext.getBean(FileSaver.class);
                fileSaver.updateAttachedFileToProcess(newestFile.getId(), fileId, newestFile.getUploader());
            }
        });
    }

    @Override
    public void afterCommitError(Throwable commitError) {

    }

    @Override
    public void beforeRollback() {

    }

    @Override
    public void afterRollback() {

    }

    @Override
    public boolean equals(Object o) {
        // Compares only fileId through Objects.equals, so two instances with null fileId are also
        // equal.
        if (this == o) return true;
        if (o instanceof ActivityDocumentDoSynchronization) {
            final ActivityDocumentDoSynchronization other = (ActivityDocumentDoSynchronization) o;
            return Objects.equals(this.fileId, other.fileId);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes only fileId to stay consistent with equals; a null fileId is accepted by
        // HashCodeBuilder.
        return new HashCodeBuilder()
                .append(fileId)
                .toHashCode();
    }
}

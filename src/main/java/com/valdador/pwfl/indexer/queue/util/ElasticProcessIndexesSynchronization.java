/*
 * Defers process indexing until a transaction has committed. The commit callback logs and hands
 * processId and the flag to ProcessIndexingWrapper for asynchronous indexing. The before-commit,
 * commit-error and rollback callbacks do nothing, so no indexing is scheduled for work that is
 * rolled back. Equality and hashing both use the two fields, so equals-based collections treat
 * repeated registrations for the same process and flag as one.
 */
package com.valdador.pwfl.indexer.queue.util;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronization;
import com.valdador.pwfl.workflow.process.indexer.ProcessIndexingWrapper;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.builder.HashCodeBuilder;

@Slf4j
@AllArgsConstructor
public class ElasticProcessIndexesSynchronization implements SharkTransactionSynchronization {

    /**
     * The Lombok constructor enforces non-null, so equals can call processId.equals without a null
     * check.
     */
    @NonNull
    private final String processId;
    private final boolean forceSharkService;

    @Override
    public void beforeCommit(ExtendedSharkTransaction transaction) {
    }

    @Override
    public void afterCommit() {
        log.info("Synchronizing elastic process indexes scheduling on processId [{}] with forceSharkService [{}]", processId, forceSharkService);
        ProcessIndexingWrapper.get().indexAsync(processId, forceSharkService);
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
        if (this == o) return true;

        if (o instanceof ElasticProcessIndexesSynchronization) {
            ElasticProcessIndexesSynchronization other = (ElasticProcessIndexesSynchronization) o;
            return this.processId.equals(other.processId) && this.forceSharkService == other.forceSharkService;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(processId)
                .append(forceSharkService)
                .toHashCode();
    }
}

/*
 * Transaction callback that, after a Shark transaction commits, asks ProcessIndexingWrapper to
 * index one process. The other callbacks are empty, so nothing is scheduled on rollback or commit
 * error. Two instances with the same processId and forceSharkService are equal and hash alike, so
 * repeated registrations can collapse into one in hash-based collections.
 */
package com.valdador.pwfl.indexer.scheduler.util;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronization;
import com.valdador.pwfl.workflow.process.indexer.ProcessIndexingWrapper;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The generated constructor takes processId, then forceSharkService, and throws
 * NullPointerException for a null processId.
 */
@RequiredArgsConstructor
public class ElasticProcessIndexesSynchronization implements SharkTransactionSynchronization {

    private static final Logger log = LoggerFactory.getLogger(ElasticProcessIndexesSynchronization.class);

    @NonNull
    private final String processId;
    private final boolean forceSharkService;

    @Override
    public void beforeCommit(ExtendedSharkTransaction transaction) {

    }

    @Override
    public void afterCommit() {
        log.info("Synchronizing elastic process indexes scheduling on processId [{}] with forceSharkService [{}]",
                processId, forceSharkService);
        // Reached only after commit, so no indexing is requested for a transaction that rolled
        // back.
        ProcessIndexingWrapper.get().indexAsync(processId, forceSharkService);
    }

    @Override
    public void afterCommitError(Throwable throwable) {

    }

    @Override
    public void beforeRollback() {

    }

    @Override
    public void afterRollback() {

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof ElasticProcessIndexesSynchronization) {
            var other = (ElasticProcessIndexesSynchronization) obj;
            // processId needs no null check here because the constructor rejects null.
            return processId.equals(other.processId) &&
                    forceSharkService == other.forceSharkService;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects share a hash code.
        return new HashCodeBuilder()
                .append(processId)
                .append(forceSharkService)
                .toHashCode();
    }
}

/*
 * Transaction callback that, once a Shark transaction commits, asks ActivityIndexingWrapper to
 * index one activity. Only afterCommit does anything; the other callbacks are empty, so a rollback
 * or commit error schedules nothing. Equality covers processId, activityId and forceSharkService,
 * so identical registrations collapse into one in hash-based collections.
 */
package com.valdador.pwfl.indexer.scheduler.util;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronization;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingWrapper;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The generated constructor takes processId, activityId and forceSharkService in that order. It
 * throws NullPointerException for a null id.
 */
@RequiredArgsConstructor
public class ElasticActivityIndexesSynchronization implements SharkTransactionSynchronization {

    private static final Logger log = LoggerFactory.getLogger(ElasticActivityIndexesSynchronization.class);

    @NonNull
    private final String processId;
    @NonNull
    private final String activityId;
    private final boolean forceSharkService;

    @Override
    public void beforeCommit(ExtendedSharkTransaction transaction) {

    }

    @Override
    public void afterCommit() {
        log.info("Synchronizing elastic activity indexes scheduling on processId [{}] and activityId [{}] with forceSharkService [{}]",
                processId, activityId, forceSharkService);
        // Called only after commit, so indexing is never requested for a transaction that rolled
        // back.
        ActivityIndexingWrapper.get().indexAsync(processId, activityId, forceSharkService);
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
        if (obj instanceof ElasticActivityIndexesSynchronization) {
            var other = (ElasticActivityIndexesSynchronization) obj;
            // The ids can be compared directly because the constructor rejects null.
            return processId.equals(other.processId) &&
                    activityId.equals(other.activityId) &&
                    forceSharkService == other.forceSharkService;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects always share a hash code.
        return new HashCodeBuilder()
                .append(processId)
                .append(activityId)
                .append(forceSharkService)
                .toHashCode();
    }
}

/*
 * Defers activity indexing until a transaction has committed. When the commit succeeds it logs and
 * asks ActivityIndexingWrapper to index one process/activity pair asynchronously. Every other
 * callback is empty, so a rollback or failed commit schedules nothing. Equality covers all three
 * fields, so equals-based collections treat repeated registrations for the same pair and flag as
 * one.
 */
package com.valdador.pwfl.indexer.queue.util;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronization;
import com.valdador.pwfl.workflow.activity.indexer.ActivityIndexingWrapper;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.builder.HashCodeBuilder;

@Slf4j
@AllArgsConstructor
public class ElasticActivityIndexesSynchronization implements SharkTransactionSynchronization {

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
        log.info("Synchronizing elastic activity indexes scheduling on processId [{}] and activityId [{}] with forceSharkService [{}]", processId, activityId, forceSharkService);
        ActivityIndexingWrapper.get().indexAsync(processId, activityId, forceSharkService);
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

        if (o instanceof ElasticActivityIndexesSynchronization) {
            ElasticActivityIndexesSynchronization other = (ElasticActivityIndexesSynchronization) o;
            return this.processId.equals(other.processId) && this.activityId.equals(other.activityId) && this.forceSharkService == other.forceSharkService;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances always produce the
        // same hash.
        return new HashCodeBuilder()
                .append(processId)
                .append(activityId)
                .append(forceSharkService)
                .toHashCode();
    }
}

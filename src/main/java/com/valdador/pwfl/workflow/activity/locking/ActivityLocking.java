/*
 * Serializes work per process and activity definition pair by holding a pessimistic write lock on
 * the matching pm_activity_lock row while a callback runs. onActivityDefinition only captures the
 * ids, and lockAndRun creates the row on first use and then selects it under lock.
 */
package com.valdador.pwfl.workflow.activity.locking;

import com.google.common.base.Preconditions;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.hibernate.LockMode;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;
import org.springframework.stereotype.Service;

@Service
@Slf4j
class ActivityLocking {

    public ActivityLock onActivityDefinition(String processDefinitionId, String activityDefinitionId) {
        return new ActivityLock(processDefinitionId, activityDefinitionId);
    }

    @AllArgsConstructor(onConstructor = @__({@ConstructorProperties({"processDefinitionId", "activityDefinitionId"})}))
    static class ActivityLock {

        private final String processDefinitionId;
        private final String activityDefinitionId;

        /*
         * Runs critical block while holding pessimistic lock on entity in pm_activity_lock table.
         * If lock entity does not exists, it will be created for the following transaction to be locked, so this is a two transactions method.
         */
        void lockAndRun(Runnable criticalSection) {
            // The row lock belongs to this outer transaction and lasts until it ends, which is why
            // release is logged after the call returns.
            TransactionWrapper.get().doInNewHibernateTransaction(session -> {
                ActivityLockEntity entity = new ActivityLockEntity(processDefinitionId, activityDefinitionId);
                log.info("Acquiring {} lock", this);
                Object lockedRow = selectWithLock(session, entity);
                if (lockedRow == null) {
                    // The insert runs in its own transaction so it completes before the second
                    // select; if a concurrent caller inserted the key first, the duplicate is
                    // ignored and that row is found.
                    ensureLockEntityExists(entity);
                    lockedRow = selectWithLock(session, entity);
                    // Guava throws IllegalStateException if the row is still missing.
                    Preconditions.checkState(lockedRow != null);
                }
                log.info("Lock {} acquired - invoking critical section", this);
                criticalSection.run();
            });
            log.info("Lock {} released", this);
        }

        private Object selectWithLock(Session session, ActivityLockEntity entity) {
            return session.get(ActivityLockEntity.class, entity, new LockOptions(LockMode.PESSIMISTIC_WRITE));
        }

        private void ensureLockEntityExists(ActivityLockEntity lock) {
            TransactionWrapper.get().doInNewHibernateTransaction(session -> {
                log.info("Lock entity not found - inserting {}", lock);
                try {
                    session.save(lock);
                    // Flushing issues the insert now, so a duplicate key error surfaces inside
                    // this try rather than later.
                    session.flush();
                } catch (ConstraintViolationException e) {
                    //ignore if it exists
                }
            });
        }
    }
}

/*
 * Records the outcome of activity acceptances once the surrounding Shark transaction finishes.
 * While the transaction runs, callers register each accepted activity and, optionally, a failure
 * reason. The outcome callbacks then write one status row per registered activity in a separate
 * Hibernate transaction: SUCCESSFUL after commit, FAILED before rollback or after a commit error.
 * A shared flag lets only the first outcome callback write, so a commit error followed by a
 * rollback records the failure once.
 */
package com.talrarex.enhydra.shark.transaction;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.workflow.activities.ActivityStatusManager;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronization;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.TransactionException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class WfActivityTransactionSynchronization implements SharkTransactionSynchronization {

    private static final Logger logger = Logger.getLogger(WfActivityTransactionSynchronization.class);
    /**
     * Keyed by process id, then by activity id; registering the same activity again replaces its
     * earlier entry, including any fail reason already set.
     */
    private final Map<String, Map<String, ActivityStatusData>> activitiesStatusesPool = new HashMap<>();
    /**
     * Flipped by the first status write attempt; it stays set even if that write fails, so no
     * later callback retries.
     */
    private final AtomicBoolean statusesSet = new AtomicBoolean();

    /**
     * Nothing is written before commit because the outcome is not yet known.
     */
    @Override
    public void beforeCommit(ExtendedSharkTransaction transaction) {
    }

    @Override
    public void afterCommit() {
        setStatusesSuccessful();
    }

    @Override
    public void beforeRollback() {
        // When rollback is called, every registered activity is marked failed with this exception,
        // unless the activity carries its own reason.
        setStatusesFailed(new TransactionException("Wywołano rollback() na transakcji, w której akceptowano zadanie."));
    }

    @Override
    public void afterCommitError(Throwable commitError) {
        setStatusesFailed(commitError);
    }

    /**
     * Left empty because beforeRollback has already written the failed statuses.
     */
    @Override
    public void afterRollback() {

    }

    public void registerActivityAcceptance(String processId, String activityId, String authorUserName, Date acceptanceStart,
                                           Boolean checkFormAccept) {
        // The inner map is created on first use for a process.
        if (!activitiesStatusesPool.containsKey(processId)) {
            activitiesStatusesPool.put(processId, new HashMap<>());
        }
        activitiesStatusesPool.get(processId).put(activityId,
                new ActivityStatusData(authorUserName, acceptanceStart, checkFormAccept));
    }

    public void registerActivityAcceptanceFailReason(String processId, String activityId,
                                                     Throwable acceptanceFailReason) throws TransactionException {
        // A fail reason can only be attached after registerActivityAcceptance for the same process
        // and activity; otherwise a TransactionException naming both ids is thrown.
        if (activitiesStatusesPool.containsKey(processId) && activitiesStatusesPool.get(processId).containsKey(activityId)) {
            activitiesStatusesPool.get(processId).get(activityId).setAcceptanceFailReason(acceptanceFailReason);
        } else {
            throw new TransactionException("Zadanie: [" + activityId + "] z procesu: [" + processId
                    + "] nie zostało zarejestrowane w tej transakcji.");
        }
    }

    private String getStackTrace(Throwable throwable) {
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            // printStackTrace writes into the StringWriter; the method returns null only if this
            // printing throws, after logging it.
            printWriter = new PrintWriter(stringWriter, true);
            throwable.printStackTrace(printWriter);
            return stringWriter.toString();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * To set failed status to all entrys.
     */
    private void setStatusesFailed(Throwable throwable) {
        if (statusesSet.compareAndSet(false, true)) {
            // Declared outside the try block so the catch block can roll it back.
            Transaction statusesTransaction = null;
            try {
                // The statuses go through their own Hibernate transaction, so their commit or
                // rollback is independent of the Shark transaction that triggered them.
                Session session = HibernateUtil.getSession();
                statusesTransaction = session.beginTransaction();
                for (String processId : activitiesStatusesPool.keySet()) {
                    Map<String, ActivityStatusData> processIdEntry = activitiesStatusesPool.get(processId);
                    for (String activityId : processIdEntry.keySet()) {
                        ActivityStatusData activityEntry = processIdEntry.get(activityId);
                        // An activity's own fail reason takes precedence over the
                        // transaction-level throwable passed in.
                        String throwableDescription = getStackTrace(activityEntry.getAcceptanceFailReason() != null
                                ? activityEntry.getAcceptanceFailReason() : throwable);
                        Date acceptanceEnd = new Date();
                        // Duration is end minus start in milliseconds, with a fresh end time per
                        // activity: an activity started at 10:00:00.000 and recorded at
                        // 10:00:02.500 gives 2500.
                        ActivityStatusManager.addActivityStatus(session, processId, activityId, activityEntry.getAuthorUserName(),
                                acceptanceEnd, ActivityStatusType.FAILED, throwableDescription,
                                acceptanceEnd.getTime() - activityEntry.getAcceptanceStart().getTime(),
                                activityEntry.checkFormAccept);
                    }
                }
                // One commit covers all rows, so a failure on any of them leaves none stored.
                statusesTransaction.commit();
            } catch (Exception ex) {
                // Errors are logged and swallowed; the callback never passes them on to the
                // transaction caller.
                logger.error(ex.getMessage(), ex);
                try {
                    statusesTransaction.rollback();
                } catch (Exception rollbackException) {
                    logger.error(rollbackException.getMessage(), rollbackException);
                }
            }
        }
    }

    /**
     * To set success status to all entrys.
     */
    private void setStatusesSuccessful() {
        // Same single-write guard as setStatusesFailed; success rows carry no description.
        if (statusesSet.compareAndSet(false, true)) {
            Transaction setStatusTransaction = null;
            try {
                Session session = HibernateUtil.getSession();
                setStatusTransaction = session.beginTransaction();
                for (String processId : activitiesStatusesPool.keySet()) {
                    Map<String, ActivityStatusData> processIdEntry = activitiesStatusesPool.get(processId);
                    for (String activityId : processIdEntry.keySet()) {
                        ActivityStatusData activityEntry = processIdEntry.get(activityId);
                        Date acceptanceEnd = new Date();
                        ActivityStatusManager.addActivityStatus(session, processId, activityId, activityEntry.getAuthorUserName(),
                                acceptanceEnd, ActivityStatusType.SUCCESSFUL, null,
                                acceptanceEnd.getTime() - activityEntry.getAcceptanceStart().getTime(),
                                activityEntry.checkFormAccept);
                    }
                }
                setStatusTransaction.commit();
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                try {
                    setStatusTransaction.rollback();
                } catch (Exception rollbackException) {
                    logger.error(rollbackException.getMessage(), rollbackException);
                }
            }
        }
    }

    /**
     * Per-activity data held until the outcome is known; checkFormAccept has no getter and is read
     * directly by the outer class.
     */
    private class ActivityStatusData {

        private Throwable acceptanceFailReason;
        private Date acceptanceStart;
        private String authorUserName;
        private Boolean checkFormAccept;

        /**
         * acceptanceFailReason starts null and is filled only through
         * registerActivityAcceptanceFailReason.
         */
        ActivityStatusData(String authorUserName, Date acceptanceStart, Boolean checkFormAccept) {
            this.authorUserName = authorUserName;
            this.acceptanceStart = acceptanceStart;
            this.checkFormAccept = checkFormAccept;
        }

        Throwable getAcceptanceFailReason() {
            return acceptanceFailReason;
        }

        Date getAcceptanceStart() {
            return acceptanceStart;
        }

        String getAuthorUserName() {
            return authorUserName;
        }

        void setAcceptanceFailReason(Throwable acceptanceFailReason) {
            this.acceptanceFailReason = acceptanceFailReason;
        }

    }

}

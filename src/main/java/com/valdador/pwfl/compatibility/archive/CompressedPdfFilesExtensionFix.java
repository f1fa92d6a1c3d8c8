/*
 * Scheduled task that, inside one Hibernate transaction, finds archived files whose display name
 * equals their system file name and ends in ".pdf.zip" (matched case-insensitively), and strips
 * the last extension from the display name of those that are compressed. It first counts the
 * matches, then scrolls through them forward-only in batches of 1000, flushing and clearing the
 * session after each batch. Progress is published as processed count over total, and getProgress
 * returns it.
 */
package com.valdador.pwfl.compatibility.archive;

import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.ComponentFactory;
import com.valdador.pwfl.util.QueryExecutor;

import org.apache.commons.io.FilenameUtils;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class CompressedPdfFilesExtensionFix extends AbstractAdvancedTask {

    private QueryExecutor queryExecutor = ComponentFactory.getQueryExecutor();

    /**
     * Volatile so that a thread calling getProgress sees the latest fraction written by the loop.
     */
    private volatile double progress = 0.0;

    @AdvancedTask
    public void replace() {
        // The whole run is one Spring transaction, so the batch flushes send SQL but nothing
        // commits until the end; the runtime exception thrown on cancellation rolls back every
        // batch.
        inTransaction(new TransactionCallbackWithoutResult() {
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                doReplace();
            }
        });
    }

    private void doReplace() {
        DetachedCriteria criteria = DetachedCriteria.forClass(WfFile.class)
                .add(Restrictions.eqProperty("fileName", "systemFileName"))
                .add(Restrictions.ilike("fileName", "%.pdf.zip"));
        Session session = queryExecutor.getSession();
        long started = System.currentTimeMillis();
        taskLog.info("Task started...");
        // The rowCount projection is undone below with setProjection(null) and ROOT_ENTITY, so the
        // scroll returns WfFile entities rather than a count.
        long total = (long) criteria.getExecutableCriteria(session)
                .setProjection(Projections.rowCount())
                .uniqueResult();
        taskLog.info("Total files to process: " + total);
        ScrollableResults results = criteria.getExecutableCriteria(session)
                .setFetchSize(1000)
                .setCacheMode(CacheMode.IGNORE)
                .setProjection(null)
                .setResultTransformer(Criteria.ROOT_ENTITY)
                .scroll(ScrollMode.FORWARD_ONLY);
        int count = 0;
        int batchSize = 1000;
        while (results.next()) {
            WfFile file = (WfFile) results.get(0);
            if (file.isCompressed()) {
                // removeExtension drops only the last extension, so "report.pdf.zip" becomes
                // "report.pdf"; files that are not compressed are still counted but keep their
                // name.
                file.setFileName(FilenameUtils.removeExtension(file.getFileName()));
            }
            count++;
            // Every 1000 rows, flush writes the pending renames and clear detaches the processed
            // entities, so the session does not hold every scrolled file; cancellation is only
            // noticed here, and Thread.interrupted also resets the flag.
            if (count % batchSize == 0) {
                taskLog.info("Flushing changes after " + count + "/" + total + " files...");
                session.flush();
                session.clear();
                if (Thread.interrupted()) {
                    throw new RuntimeException("Task canceled");
                }
            }
            // With total 0 the loop body never runs, so there is no division by zero; e.g. 2500 of
            // 5000 gives 0.5.
            progress = (double) count / total;
        }
        long elapsed = System.currentTimeMillis() - started;
        taskLog.info("Done in " + elapsed + " [ms]");
    }

    private void inTransaction(TransactionCallbackWithoutResult callback) {
        TransactionTemplate tx = new TransactionTemplate(
                TransactionManagerFactory.getHibernateTransactionManager());
        tx.execute(callback);
    }

    @Override
    public Double getProgress() {
        return progress;
    }

}

/*
 * Builds document lists for a process, or for one activity of a process, by joining files from the
 * file finder with the ActivityDocumentDo entities held in the current shark transaction. Each
 * public method first filters those entities in memory, then opens a Hibernate transaction through
 * a TransactionTemplate. Inside it, the method loads the files, appends any file an entity points
 * to that is still missing, and converts the result with the inherited convertFilesToDocuments.
 * Both methods are marked @SharkTransactional, so txManager must have a shark transaction open
 * when they run.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Registered under the name "sharkDocumentFinder", which is the qualifier
 * TransactionAwareDocumentFinder uses to inject it.
 */
@Service("sharkDocumentFinder")
public class SharkDocumentFinderImpl extends DocumentFinderImpl {

    @Autowired
    private QueryExecutor qe;

    @Autowired
    private DocumentClassIndexFinder dcis;

    @Autowired
    private FileFinder fileFinder;

    @Autowired
    private InternalSharkTransactionManager txManager;

    @Autowired
    HibernateTransactionManager htm;

    @Override
    @SharkTransactional
    public List<WfDocument> getDocumentsFromActivity(final String processId,
            String activityId, final String... joins) {
        // getEntities returns a list that is filtered in place below, so only the links for this
        // process and activity reach mergeFiles.
        List<ActivityDocumentDo> docs = txManager.getSharkTransaction()
                .getEntities(ActivityDocumentDo.class);

        List<ActivityDocumentDo> toRemove = new ArrayList<>();
        // Keeps only entities with the requested process and a non-blank activity equal to
        // activityId. For a request of P1/A1, an entity P1/A2 is added at the last step, and an
        // entity P2/A1 is added by the process check before the continue, so both are removed.
        for (ActivityDocumentDo activityDocumentDo : docs) {

            if (!activityDocumentDo.getProcessId().equals(processId)) {
                toRemove.add(activityDocumentDo);
            }

            if (!StringUtils.isBlank(activityDocumentDo.getActivityId())
                    && activityDocumentDo.getActivityId().equals((activityId))) {
                continue;
            }
            toRemove.add(activityDocumentDo);

        }

        // removeAll removes every listed entity, so an entity added twice to toRemove causes no
        // harm.
        docs.removeAll(toRemove);

        // The file lookups and conversion run in a Hibernate transaction of their own, separate
        // from the shark transaction that supplied the entities.
        TransactionTemplate tt = new TransactionTemplate(htm);
        List<WfDocument> documents = tt.execute(new TransactionCallback<List<WfDocument>>() {

            @Override
            public List<WfDocument> doInTransaction(TransactionStatus status) {
                List<WfFile> files = fileFinder.getDocumentsFromActivity(processId, activityId, joins);
                // The merge runs before conversion, so the files added from shark entities become
                // documents too.
                mergeFiles(files, docs);
                return convertFilesToDocuments(files, joins);
            }
        });

        return documents;
    }

    @Override
    @SharkTransactional
    public List<WfDocument> getDocumentsFromProcess(final String processId,
            final String... joins) {
        List<ActivityDocumentDo> docs = txManager.getSharkTransaction()
                .getEntities(ActivityDocumentDo.class);
        // At process level, only entities of this process with a blank activity are kept; entities
        // linked to an activity are dropped.
        docs.removeIf(
                activityDocumentDo -> !processId.equals(activityDocumentDo.getProcessId())
                        || StringUtils
                                .isNotBlank(activityDocumentDo.getActivityId()));

        TransactionTemplate tt = new TransactionTemplate(htm);
        List<WfDocument> documents = tt.execute(new TransactionCallback<List<WfDocument>>() {

            @Override
            public List<WfDocument> doInTransaction(TransactionStatus status) {
                List<WfFile> files = fileFinder.getDocumentsFromProcess(processId, joins);
                mergeFiles(files, docs);
                return convertFilesToDocuments(files, joins);
            }
        });

        return documents;
    }

    /**
     * Appends to files, in place, each file referenced by docs whose id is not yet present. The
     * list from fileFinder must therefore accept add().
     */
    private void mergeFiles(List<WfFile> files, List<ActivityDocumentDo> docs) {
        Set<Long> fileIds = new HashSet<>();
        for (WfFile file : files) {
            fileIds.add(file.getId());
        }

        for (ActivityDocumentDo add : docs) {
            // Adding the fetched id to the set means two entities with the same fileId load the
            // file only once. With files {10, 11} and entities pointing to 11, 12, 12, only file
            // 12 is fetched, and only once.
            if (!fileIds.contains(add.getFileId())) {
                WfFile file = fileFinder.get(add.getFileId());
                files.add(file);
                fileIds.add(file.getId());
            }
        }
    }
}

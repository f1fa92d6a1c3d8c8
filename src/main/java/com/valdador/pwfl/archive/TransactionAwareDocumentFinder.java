/*
 * Exposes one DocumentFinder bean that forwards every call to whatever delegate() returns. The
 * choice is made by the TransactionDelegateService base class, from the Hibernate-backed finder,
 * the shark-backed finder and the shark transaction manager registered in afterPropertiesSet. No
 * method here changes its arguments or its result; it only forwards them. This makes it the bean
 * to inject when a caller should not decide itself which finder to use.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.support.TransactionDelegateService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Provides(DocumentFinder.class)
public class TransactionAwareDocumentFinder
        extends TransactionDelegateService<DocumentFinder> implements
        DocumentFinder, InitializingBean {

    /**
     * The plain finder bean named "documentFinder", given to the base class as the first candidate
     * delegate.
     */
    @Autowired
    @Qualifier("documentFinder")
    private DocumentFinder hibernate;

    /**
     * The SharkDocumentFinderImpl bean, whose methods need an open shark transaction.
     */
    @Autowired
    @Qualifier("sharkDocumentFinder")
    private DocumentFinder shark;

    @Autowired
    private SharkTransactionManager transactionManager;

    /**
     * Runs after Spring has injected all three fields. delegate() depends on these properties, so
     * no method may be called before this step.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        setProperties(hibernate, shark, transactionManager);
    }

    /**
     * Looks up a single document by its id and document class id.
     */
    @Override
    public WfDocument getDocument(Long documentId, Long documentClassId) {
        return delegate().getDocument(documentId, documentClassId);
    }

    @Override
    public WfDocument findByFileId(Long fileId, Long documentClassId) {
        return delegate().findByFileId(fileId, documentClassId);
    }

    /**
     * Single-result variant of the index search, taking the same filter list as the paged searches
     * without sorting or paging.
     */
    @Override
    public WfDocument findOneByIndexes(Long documentClassId,
            List<IndexFilter> indexFilters) {
        return delegate().findOneByIndexes(documentClassId, indexFilters);
    }

    /**
     * Paged search by index filters that returns a CountedResult rather than a plain list. start
     * and limit pass through unchanged, including null.
     */
    @Override
    public CountedResult<WfDocument> findByIndexes(Long documentClassId,
            List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start,
            Integer limit, String... joins) {
        return delegate().findByIndexes(documentClassId, indexFilters, sorters,
                start, limit, joins);
    }

    /**
     * This overload also takes the DocumentClassIndex definitions to use and returns a plain list
     * without a count.
     */
    @Override
    public List<WfDocument> findByIndexes(Long documentClassId,
            List<DocumentClassIndex> documentClassIndices,
            List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start,
            Integer limit, String... joins) {
        return delegate().findByIndexes(documentClassId, documentClassIndices,
                indexFilters, sorters, start, limit, joins);
    }

    /**
     * This overload takes index values as a map keyed by index id instead of IndexFilter objects.
     */
    @Override
    public CountedResult<WfDocument> findByIndexes(Long documentClassId,
            Map<Long, Object> indexes, List<Sorter> sorters, Integer start,
            Integer limit, String... joins) {
        return delegate().findByIndexes(documentClassId, indexes, sorters, start,
                limit, joins);
    }

    /**
     * Forwards to the chosen finder. On the shark side, this merges in files linked in the open
     * shark transaction.
     */
    @Override
    public List<WfDocument> getDocumentsFromActivity(String processId,
            String activityId, String... joins) {
        return delegate().getDocumentsFromActivity(processId, activityId, joins);
    }

    @Override
    public List<WfDocument> getDocumentsFromProcess(String processId,
            String... joins) {
        return delegate().getDocumentsFromProcess(processId, joins);
    }

    /**
     * Narrows the process documents to one document class, identified by class name rather than
     * id.
     */
    @Override
    public List<WfDocument> getDocumentsFromProcessAndClass(String processId,
            String docClassName, String... joins) {
        return delegate()
                .getDocumentsFromProcessAndClass(processId, docClassName, joins);
    }

    @Override
    public List<WfDocument> getDocumentsFromOpenedActivities(String processId,
            String... joins) {
        return delegate().getDocumentsFromOpenedActivities(processId, joins);
    }

    /**
     * Takes no arguments, so the only thing that varies its result is the delegate chosen.
     */
    @Override
    public List<WfDocument> findExpiredDocuments() {
        return delegate().findExpiredDocuments();
    }

    /**
     * Returns counts for a batch of process ids in one call rather than one call per process.
     */
    @Override
    public List<ProcessDocumentCount> getDocumentCountForProcesses(
            List<String> processIds) {
        return delegate().getDocumentCountForProcesses(processIds);
    }

    @Override
    public List<ActivityDocumentCount> getDocumentCountForActivities(
            List<ProcessActivity> activities) {
        return delegate().getDocumentCountForActivities(activities);
    }

    /**
     * The ForUser overloads mirror the three findByIndexes variants, with the username added as
     * the first argument.
     */
    @Override
    public CountedResult<WfDocument> findByIndexesForUser(String username,
            Long documentClassId, List<IndexFilter> indexFilters,
            List<Sorter> sorters, Integer start, Integer limit, String... joins) {
        return delegate().findByIndexesForUser(username, documentClassId,
                indexFilters, sorters, start, limit, joins);
    }

    @Override
    public List<WfDocument> findByIndexesForUser(String username,
            Long documentClassId, List<DocumentClassIndex> documentClassIndices,
            List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start,
            Integer limit, String... joins) {
        return delegate().findByIndexesForUser(username, documentClassId,
                documentClassIndices, indexFilters, sorters, start, limit,
                joins);
    }

    @Override
    public CountedResult<WfDocument> findByIndexesForUser(String username,
            Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters,
            Integer start, Integer limit, String... joins) {
        return delegate().findByIndexesForUser(username, documentClassId,
                indexes, sorters, start, limit, joins);
    }

}

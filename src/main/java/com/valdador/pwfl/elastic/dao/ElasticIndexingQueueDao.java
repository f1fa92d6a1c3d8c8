package com.valdador.pwfl.elastic.dao;

import com.valdador.pwfl.elastic.ElasticIndexingRequest;
import com.valdador.pwfl.support.EditableDao;

import java.util.Date;
import java.util.List;

/**
 * The queue of indexing requests. A standard (visible) request is one not yet indexed, not marked
 * as an error and visible to the queue; an abandoned (invisible) one is a request of synchronous
 * indexing that was neither committed nor handed to the queue. Pages are read with row locks that
 * last until the transaction ends.
 */
public interface ElasticIndexingQueueDao extends EditableDao<ElasticIndexingRequest, Long> {

    /**
     * The database dialect of the locking reads; must be set before a page is read.
     */
    void setSelector(ElasticIndexingRequestSelector selector);

    /**
     * Standard requests, highest priority first, then oldest first.
     */
    List<ElasticIndexingRequest> getNextStandardIndexingRequestsPageWithLock(int pageSize);

    /**
     * Abandoned requests added before the date, oldest first.
     */
    List<ElasticIndexingRequest> getNextAbandonedIndexingRequestsPageWithLock(int pageSize, Date olderThan);

    /**
     * Same as {@link #getNextStandardIndexingRequestsPageWithLock(int)}.
     */
    List<ElasticIndexingRequest> getNextVisibleIndexingRequestsPageWithLock(int pageSize);

    /**
     * Same as {@link #getNextAbandonedIndexingRequestsPageWithLock(int, Date)}.
     */
    List<ElasticIndexingRequest> getNextInvisibleIndexingRequestsPageWithLock(int pageSize, Date olderThan);

    long countRemainingStandardIndexingRequests();

    void cleanUpErrorFlagOnAllElasticRequests();

    void deleteAllIndexingRequests();

    /**
     * Removes the requests indexed before the date.
     */
    void deleteAlreadyIndexedEntries(Date date);
}

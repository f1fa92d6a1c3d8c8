package com.valdador.pwfl.elastic.dao;

/**
 * The native SQL, in one database's dialect, that reads a page of indexing requests and locks the
 * rows read, skipping rows another transaction holds locked, so that several readers never take
 * the same request.
 */
public interface ElasticIndexingRequestSelector {

    /**
     * @param where   condition on the columns of pm_elastic_indexing_req
     * @param orderBy order of the rows taken
     * @return a select of all columns of at most :pageSize rows of pm_elastic_indexing_req
     */
    String selectPageWithLock(String where, String orderBy);
}

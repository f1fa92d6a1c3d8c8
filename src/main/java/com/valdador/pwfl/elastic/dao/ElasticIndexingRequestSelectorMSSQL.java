/*
 * SQL Server dialect: TOP limits the page, UPDLOCK with ROWLOCK locks rows read, READPAST skips
 * locked ones.
 */
package com.valdador.pwfl.elastic.dao;

public class ElasticIndexingRequestSelectorMSSQL implements ElasticIndexingRequestSelector {

    @Override
    public String selectPageWithLock(String where, String orderBy) {
        return "SELECT TOP (:pageSize) * FROM pm_elastic_indexing_req WITH (UPDLOCK, ROWLOCK, READPAST) WHERE " + where
                + " ORDER BY " + orderBy;
    }
}

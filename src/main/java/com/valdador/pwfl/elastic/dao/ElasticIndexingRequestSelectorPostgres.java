/*
 * PostgreSQL dialect: LIMIT caps the page and FOR UPDATE SKIP LOCKED locks rows read, passing over
 * locked ones.
 */
package com.valdador.pwfl.elastic.dao;

public class ElasticIndexingRequestSelectorPostgres implements ElasticIndexingRequestSelector {

    @Override
    public String selectPageWithLock(String where, String orderBy) {
        return "SELECT * FROM pm_elastic_indexing_req WHERE " + where + " ORDER BY " + orderBy
                + " LIMIT :pageSize FOR UPDATE SKIP LOCKED";
    }
}

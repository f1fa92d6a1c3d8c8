package com.valdador.pwfl.elastic.dao;

/**
 * Oracle allows no row limit in a query locking with FOR UPDATE, so the page's ids are chosen in
 * a subquery and the outer query locks them.
 */
public class ElasticIndexingRequestSelectorOracle implements ElasticIndexingRequestSelector {

    @Override
    public String selectPageWithLock(String where, String orderBy) {
        return "SELECT * FROM pm_elastic_indexing_req WHERE id IN (SELECT id FROM (SELECT id FROM pm_elastic_indexing_req WHERE "
                + where + " ORDER BY " + orderBy + ") WHERE ROWNUM <= :pageSize) FOR UPDATE SKIP LOCKED";
    }
}

/*
 * Hibernate repository for missing-document records. It builds a criteria query to find a matching
 * record and empties the table with a native SQL statement.
 */
package com.valdador.pwfl.elastic.dao;

import com.valdador.pwfl.elastic.ElasticMissingDocument;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ElasticMissingDocumentDaoImpl extends HibernateEditableDao<ElasticMissingDocument, Long>
        implements ElasticMissingDocumentDao {
    @Override
    public boolean exists(ElasticMissingDocument elasticMissingDocument) {
        DetachedCriteria dc = DetachedCriteria.forClass(ElasticMissingDocument.class);

        // A null or empty processId adds no restriction, so the match then covers rows for any
        // process.
        if (StringUtils.isNotEmpty(elasticMissingDocument.getProcessId())) {
            dc.add(Restrictions.eq("processId", elasticMissingDocument.getProcessId()));
        }

        if (StringUtils.isNotEmpty(elasticMissingDocument.getActivityId())) {
            dc.add(Restrictions.eq("activityId", elasticMissingDocument.getActivityId()));
        } else {
            // A null or empty activityId matches only rows whose activityId is SQL null.
            dc.add(Restrictions.isNull("activityId"));
        }

        // The toDelete flag must match too, so a delete request and an index request for the same
        // ids count as different records.
        dc.add(Restrictions.eq("toDelete", elasticMissingDocument.isToDelete()));
        return countByCriteria(dc) > 0;
    }

    @Override
    public void deleteAll() {
        // Removes every row in one native statement, without loading or deleting entities one by
        // one.
        SQLQuery sqlQuery = getSession().createSQLQuery("truncate table pm_elastic_missing_docs");
        sqlQuery.executeUpdate();
    }
}

/*
 * Implements MostUsed data access over Hibernate; deleteAll empties the pm_most_used table.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.dao;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities.MostUsed;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.hibernate.SQLQuery;
import org.springframework.stereotype.Repository;

@Repository
public class MostUsedDaoImpl extends HibernateEditableDao<MostUsed, Long> implements MostUsedDao {

    @Override
    public void deleteAll() {
        // A native truncate removes every row in one statement and bypasses Hibernate's session
        // cache and entity mappings.
        SQLQuery sqlQuery = getSession().createSQLQuery("truncate table pm_most_used");
        sqlQuery.executeUpdate();
    }

}

/*
 * Implements dictionary password storage on top of HibernateEditableDao. exists counts rows whose
 * column equals the given digest through a criteria query. count returns the total number of rows.
 * addBatch bypasses entity mapping and inserts raw digest strings with a single JDBC batch on the
 * session's connection.
 */
package com.valdador.pwfl.administration.user.security.dictionary.password;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.sql.PreparedStatement;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
class HibernateDictionaryPasswordEntityRepositoryImpl
        extends HibernateEditableDao<DictionaryPasswordEntity, Long>
        implements HibernateDictionaryPasswordEntityRepository {

    @Override
    @Transactional(readOnly = true)
    public boolean exists(final DictionaryPassword password) {
        final DetachedCriteria detachedCriteria = DetachedCriteria
                .forClass(DictionaryPasswordEntity.class)
                .add(Restrictions.eq("password", password.password()));
        // Checks whether the count is greater than zero, so duplicate digests in the table still
        // give true.
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    @Transactional(readOnly = true)
    public long count() {
        return countAll();
    }

    @Override
    @Transactional
    public void addBatch(final List<String> batch) {
        final Session session = getSession();
        // Runs inside this method's transaction on the connection the session uses.
        session.doWork(connection -> {
            String query = "INSERT INTO pm_policy_password_dictionary (dictionary_password) VALUES (?)";
            // On Oracle the column is written as a quoted upper-case name; quoted Oracle
            // identifiers are case-sensitive, while other databases get the plain unquoted name.
            if ("Oracle".equalsIgnoreCase(connection.getMetaData().getDatabaseProductName())) {
                query = "INSERT INTO pm_policy_password_dictionary (\"DICTIONARY_PASSWORD\") VALUES (?)";
            }
            try (final PreparedStatement ps = connection.prepareStatement(query)) {
                for (final String password : batch) {
                    ps.setString(1, password);
                    ps.addBatch();
                }
                // Sends all queued rows in one executeBatch call, so a full service batch becomes
                // one round of 10,000 inserts.
                ps.executeBatch();
            }
        });
    }
}

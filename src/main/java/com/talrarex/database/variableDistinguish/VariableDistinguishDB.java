/*
 * Stores, updates, deletes and looks up VariableDistinguishTable rows through Hibernate. Two
 * styles are used. Add, change, lookup-by-variable and lookup-by-id each open a session, begin a
 * transaction, do one operation and commit. On a HibernateException they roll back and rethrow,
 * and in all cases they close the session in a finally block. Delete, list-by-view and delete-all
 * instead hand a lambda to TransactionWrapper, which supplies the session and transaction. All
 * state lives in the database and the static logger, so every method can be called on its own in
 * any order.
 */
package com.talrarex.database.variableDistinguish;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.i18n.I18N;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.view.distinction.VariableDistinguishTable;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Restrictions;
import org.springframework.context.i18n.LocaleContextHolder;

public class VariableDistinguishDB {
    public static Logger log = Logger.getLogger(VariableDistinguishDB.class);

    /**
     * Saves a new row and returns its id, read after commit; Hibernate's save assigns the
     * identifier to the passed entity, which is why getId holds the generated value here.
     */
    public static long addVariableDistinguish(VariableDistinguishTable variableDistinguish) throws org.hibernate.HibernateException {
        log.info("************************* addVariableDistinguish ********************");
        I18N i18n = new I18N(LocaleContextHolder.getLocale());
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            session.save(variableDistinguish);

            transaction.commit();
            return variableDistinguish.getId();
        } catch (org.hibernate.HibernateException he) {
            try {
                // If getSession itself threw, transaction is still null, so the check stops before
                // session.isOpen is called on a null session.
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (org.hibernate.HibernateException he1) {
                // A failing rollback is only logged, so the exception rethrown below is always the
                // original he and not the rollback error.
                log.error(he.getMessage(), he1);
            }
            throw he;
        } finally {
            try {
                // Both close steps sit in their own try so that a close failure is logged rather
                // than replacing the returned id or the exception already in flight.
                HibernateUtil.closeSession();
                if (session != null && session.isOpen()) {
                    session.close();
                }
            } catch (org.hibernate.HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
    }

    public static void changeVariableDistinguish(VariableDistinguishTable variableDistinguish) throws org.hibernate.HibernateException {
        log.info("************************* changeVariableDistinguish ********************");
        I18N i18n = new I18N(LocaleContextHolder.getLocale());
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            // merge copies the argument's state onto the managed instance with the same id; the
            // managed copy it returns is not kept, so the caller's object stays detached.
            session.merge(variableDistinguish);

            transaction.commit();
        } catch (org.hibernate.HibernateException he) {
            try {
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (org.hibernate.HibernateException he1) {
                log.error(he.getMessage(), he1);
            }
            throw he;
        } finally {
            try {
                HibernateUtil.closeSession();
                if (session != null && session.isOpen()) {
                    session.close();
                }
            } catch (org.hibernate.HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
    }

    public static void deleteVariableDistinguish(final VariableDistinguishTable variableDistinguish) throws org.hibernate.HibernateException {
        log.info("************************* deleteVariableDistinguish ********************");
        // The cast picks the no-result callback form; the delete runs inside the transaction
        // TransactionWrapper opens and ends.
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> session.delete(variableDistinguish));
    }

    public static List<VariableDistinguishTable> getAllVariablesDistinguish(String sViewId) throws org.hibernate.HibernateException {
        // Returns every row whose viewId property equals sViewId, or an empty list when none
        // match; the cast only re-types the untyped Criteria result.
        return (List<VariableDistinguishTable>) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> {
            Criteria criteria = session.createCriteria(VariableDistinguishTable.class);
            criteria.add(Restrictions.eq( "viewId", sViewId));
            return criteria.list();
        });
    }

    /**
     * Loads all rows for the view, then deletes them one at a time through
     * deleteVariableDistinguish, all from within a wrapper transaction.
     */
    public static void deleteAllVariableDistinguish(String viewId) {
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            List<VariableDistinguishTable> distinctions = getAllVariablesDistinguish(viewId);
            for (VariableDistinguishTable distinction : distinctions) {
                deleteVariableDistinguish(distinction);
            }
        });
    }

    public static List<VariableDistinguishTable> getAllVariablesDistinguishByVariableId(String sVariableId) throws org.hibernate.HibernateException {
        log.info("************************* getAllVariablesDistinguishByVariableId ********************");
        Session session = null;
        Transaction transaction = null;
        Criteria criteria = null;
        VariableDistinguishTable variableDistinguishRet = null;

        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();

            // Builds a probe entity in which only the second constructor argument is set.
            // Hibernate's Example leaves out null-valued properties by default, so only
            // sVariableId constrains the query. If sVariableId is null as well, no property
            // constrains it and every row is returned.
            VariableDistinguishTable variableDistinguish = new VariableDistinguishTable(null, sVariableId,
                    null, null, null, null, null, null);
            Example example = Example.create(variableDistinguish);

            criteria = session.createCriteria(VariableDistinguishTable.class);
            criteria = criteria.add(example);

            List<VariableDistinguishTable> variableDistinguishList = criteria.list();

            transaction.commit();
            return variableDistinguishList;
        } catch (org.hibernate.HibernateException he) {
            try {
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (org.hibernate.HibernateException he1) {
                log.error(he.getMessage(), he1);
            }
            throw he;
        } finally {
            try {
                HibernateUtil.closeSession();
                if (session != null && session.isOpen()) {
                    session.close();
                }
            } catch (org.hibernate.HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
    }

    public static VariableDistinguishTable getVariablesDistinguishById(Long lId) throws org.hibernate.HibernateException {
        log.info("************************* getVariablesDistinguishById ********************");
        I18N i18n = new I18N(LocaleContextHolder.getLocale());
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();
            // session.get returns null when no row has id lId, and that null is passed straight
            // back to the caller.
            VariableDistinguishTable variableDistinguishTable = session.get(VariableDistinguishTable.class, lId);

            transaction.commit();
            return variableDistinguishTable;
        } catch (org.hibernate.HibernateException he) {
            try {
                if (transaction != null && session.isOpen()) {
                    transaction.rollback();
                }
            } catch (org.hibernate.HibernateException he1) {
                log.error(he.getMessage(), he1);
            }
            throw he;
        } finally {
            try {
                HibernateUtil.closeSession();
                if (session != null && session.isOpen()) {
                    session.close();
                }
            } catch (org.hibernate.HibernateException he) {
                log.error(he.getMessage(), he);
            }
        }
    }
}

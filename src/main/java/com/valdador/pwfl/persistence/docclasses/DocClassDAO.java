/*
 * Static reads of document-class rows through sessions from HibernateUtil: one row by numeric id,
 * or all rows ordered by docClassOrderId. Each call starts a transaction, reads, flushes and
 * commits. On any exception it logs the error, tries a rollback and returns null.
 */
package com.valdador.pwfl.persistence.docclasses;

import com.talrarex.database.DocClassTable;
import com.talrarex.database.hibernate.HibernateUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class DocClassDAO {
    public static Logger log = Logger.getLogger(DocClassDAO.class);
    
    public static DocClassTable getDocClass(String id) {
        log.trace("******************** getDocClass( String id ) ********************");

        DocClassTable dc = null;
        Session session = null;
        Transaction tx = null;

        try {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();

            // The id string is parsed as a Long, so a null or non-numeric id throws here; the
            // catch below logs it and the method returns null, the same result as a missing row.
            dc = session.get(DocClassTable.class, new Long(id));

            session.flush();
            tx.commit();

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            try {
                // tx is still null if getting the session or starting the transaction failed, so
                // there is nothing to roll back.
                if (tx != null) tx.rollback();
            } catch (HibernateException e1) {
                log.error(e1.getMessage(), e1);
            }
        }

        return dc;
    }

    public static ArrayList<DocClassTable> getAllDocClasses() {
        log.trace("************** getAllDocClasses() **************");

        Session session = null;
        Transaction tx = null;

        try {
            session = HibernateUtil.getSession();
            tx = session.beginTransaction();

            // An empty table yields an empty list here, not null; null comes only from the
            // exception path.
            String sQuerry = "select z from DocClassTable as z ORDER BY docClassOrderId";
            log.info("sQuerry:" + sQuerry);

            List<DocClassTable> records =  (List<DocClassTable>) session.createQuery(sQuerry).list();
            log.info("size: " + records.size());
            session.flush();
            tx.commit();

            return (ArrayList<DocClassTable>) records;
            
        } catch (Exception ex) {
            log.info("wyjatek w GetAllDocClasses");
            log.error(ex.getMessage(), ex);
            try {
                if (tx != null) tx.rollback();
            } catch (HibernateException e1) {
                log.error(e1.getMessage(), e1);
            }
            return null;
        } finally {
            session = null;
            tx = null;
        }
    }

}

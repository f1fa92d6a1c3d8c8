/*
 * Holds the process-wide Hibernate session factory, dialect, vendor and configuration in static
 * fields. init sets them, and every getter returns whatever init last stored, or null before the
 * first call. getSession delegates to the factory's current session, so it needs init to have run.
 * tableExists runs the native database's table-exists SQL and reports whether a row came back.
 */
package com.talrarex.database.hibernate;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import lombok.NonNull;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;

public class HibernateUtil {

	private static Logger log = Logger.getLogger(HibernateUtil.class);
	private static org.hibernate.cfg.Configuration configuration;;
	private static DatabaseVendor databaseVendor;
	private static Dialect dialect;
	private static SessionFactory sessionFactory;
	
	public static void init(@NonNull SessionFactory sessionFactory, @NonNull Dialect dialect, @NonNull DatabaseVendor vendor, @NonNull org.hibernate.cfg.Configuration configuration) {
		HibernateUtil.sessionFactory = sessionFactory;
		HibernateUtil.dialect = dialect;
		HibernateUtil.databaseVendor = vendor;
		HibernateUtil.configuration = configuration;
	}
	
	public static DatabaseVendor getDatabaseVendor() {
		return databaseVendor;
	}
	
	public static Dialect getDialect() {
		return dialect;
	}
	
	public static Session getSession() {
		return HibernateUtil.sessionFactory.getCurrentSession();
	}
	
	public static SessionFactory getSessionFactory() {
		return sessionFactory;
	}
	
    /**
     * Sprawdza czy tabela istnieje.
     *
     * @param tableName name of the table (is case sensitive)
     * @return true if table exists
     * @throws org.hibernate.HibernateException
     */
    public static boolean tableExists(String tableName) throws HibernateException {
    	// The callback ignores its session argument. The query runs through SimpleQuery's own
    	// session-less uniqueResult, which opens its own doInHibernateTransaction call. The result
    	// is true only when a non-null single value comes back. More than one row makes
    	// uniqueResult throw NonUniqueResultException instead.
    	return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<Boolean>) session -> {
    		final SimpleQuery tableExistsQuery = new SimpleQuery(NativeDatabase.getImplementation().getTableExistsQuery(tableName));
        	return tableExistsQuery.uniqueResult() != null ? true : false;
    	});
        
    }
    
    /**
     * The body is empty, so calling it has no effect.
     */
    @Deprecated(since="4.2", forRemoval=true)
    public static void closeSession() {
        
    }
    
    public static Configuration getConfiguration() {
    	return configuration;
    }

}

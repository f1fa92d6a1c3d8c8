// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.plusworkflow.databasemanager;

import java.math.BigDecimal;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariDataSource;

import org.enhydra.shark.api.RootException;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.working.CallbackUtilities;
import org.enhydra.shark.plusworkflow.databasemanager.oid.ObjectIdAllocatorException;
import org.hibernate.SessionFactory;

/** Gives the engine's Hibernate modules their data source, session factories, transactions and ids. */
public interface HibernateDatabaseManager {

	void configure(CallbackUtilities callbackUtilities) throws RootException;

	HikariDataSource getHikariDataSource();

	SessionFactory buildSessionFactory(HibernateConfigBundle configBundle) throws RootException;

	SessionFactory buildSessionFactory(HibernateConfigBundle configBundle, DataSource dataSource) throws RootException;

	HibernateTransaction createHibernateTransaction(SessionFactory sessionFactory) throws TransactionException;

	BigDecimal allocateObjectId() throws ObjectIdAllocatorException;
}

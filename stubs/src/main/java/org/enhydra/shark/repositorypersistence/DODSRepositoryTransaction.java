// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.repositorypersistence;

import java.sql.SQLException;

import com.lutris.appserver.server.sql.DBTransaction;

import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.TransactionException;

/** A package-repository transaction over one database transaction of the persistence layer. */
public class DODSRepositoryTransaction implements RepositoryTransaction {

	private final DBTransaction transaction;

	public DODSRepositoryTransaction(DBTransaction transaction) {
		this.transaction = transaction;
	}

	public DBTransaction getDODSTransaction() {
		return transaction;
	}

	public void commit() throws TransactionException {
		try {
			transaction.commit();
		} catch (SQLException e) {
			throw new TransactionException(e);
		}
	}

	public void rollback() throws TransactionException {
		try {
			transaction.rollback();
		} catch (SQLException e) {
			throw new TransactionException(e);
		}
	}

	public void release() throws TransactionException {
		transaction.release();
	}
}

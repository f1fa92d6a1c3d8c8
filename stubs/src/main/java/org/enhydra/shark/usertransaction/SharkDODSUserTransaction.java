// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.usertransaction;

import java.sql.SQLException;

import com.lutris.appserver.server.sql.DBTransaction;

import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.UserTransaction;

/** A user-store transaction over one database transaction of the persistence layer. */
public class SharkDODSUserTransaction implements UserTransaction {

	private final DBTransaction transaction;

	public SharkDODSUserTransaction(DBTransaction transaction) {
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

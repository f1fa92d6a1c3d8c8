// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.plusworkflow.databasemanager;

import org.enhydra.shark.api.TransactionException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/** An open Hibernate session and its transaction. */
public class HibernateTransaction {

	private final Session session;
	private final Transaction transaction;

	public HibernateTransaction(Session session, Transaction transaction) {
		this.session = session;
		this.transaction = transaction;
	}

	public Session getSession() {
		return session;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void commit() throws TransactionException {
		try {
			transaction.commit();
		} catch (RuntimeException e) {
			throw new TransactionException("Commit failed", e);
		}
	}

	public void rollback() throws TransactionException {
		try {
			if (transaction.isActive()) {
				transaction.rollback();
			}
		} catch (RuntimeException e) {
			throw new TransactionException("Rollback failed", e);
		}
	}

	public void release() throws TransactionException {
		try {
			if (transaction.isActive()) {
				transaction.rollback();
			}
			if (session.isOpen()) {
				session.close();
			}
		} catch (RuntimeException e) {
			throw new TransactionException("Release failed", e);
		}
	}
}

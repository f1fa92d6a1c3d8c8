// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.repositorypersistence;

import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateTransaction;
import org.hibernate.Session;

/**
 * A package-repository transaction over a Hibernate session. While it is open it is the current
 * one of its thread (LOCAL).
 */
public class HibernateRepositoryTransaction implements RepositoryTransaction {

	/** The repository transaction open on the current thread, if any. */
	public static final Local LOCAL = new Local();

	private final HibernateTransaction transaction;
	private final HibernateRepositoryTransaction outer;
	private boolean released;

	public HibernateRepositoryTransaction(HibernateTransaction transaction) {
		this.transaction = transaction;
		this.outer = LOCAL.holder.get();
		LOCAL.holder.set(this);
	}

	public Session getSession() {
		return transaction.getSession();
	}

	public void commit() throws TransactionException {
		transaction.commit();
	}

	public void rollback() throws TransactionException {
		transaction.rollback();
	}

	public void release() throws TransactionException {
		if (!released) {
			released = true;
			if (LOCAL.holder.get() == this) {
				if (outer == null) {
					LOCAL.holder.remove();
				} else {
					LOCAL.holder.set(outer);
				}
			}
			transaction.release();
		}
	}

	/** Holder of the current thread's repository transaction. */
	public static final class Local {
		private final ThreadLocal<HibernateRepositoryTransaction> holder = new ThreadLocal<>();

		public boolean isActive() {
			return holder.get() != null;
		}

		public Object current() {
			return holder.get();
		}
	}
}

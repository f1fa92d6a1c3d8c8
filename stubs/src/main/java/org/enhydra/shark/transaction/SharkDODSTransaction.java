// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.transaction;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.lutris.appserver.server.sql.CoreDO;
import com.lutris.appserver.server.sql.DBTransaction;

import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.internal.transaction.SharkInternalTransaction;

/**
 * An engine transaction over one database transaction of the persistence layer. The engine's data
 * objects read or written in it are kept by type (iterator4type).
 */
public class SharkDODSTransaction implements SharkInternalTransaction {

	private DBTransaction transaction;
	private final Map<String, List<CoreDO>> objects = new LinkedHashMap<>();
	private boolean released;
	private boolean readOnly;

	public SharkDODSTransaction(DBTransaction transaction) {
		this.transaction = transaction;
	}

	public DBTransaction getDODSTransaction() {
		return transaction;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReleased() {
		return released;
	}

	/** Keeps a data object of this transaction (replacing an equal one of the same type). */
	public void store(CoreDO obj) {
		List<CoreDO> l = objects.computeIfAbsent(obj.getClass().toString(), k -> new ArrayList<>());
		int i = l.indexOf(obj);
		if (i >= 0) {
			l.set(i, obj);
		} else {
			l.add(obj);
		}
	}

	/** The data objects of the given type (Class.toString of their class) this transaction holds. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Iterator iterator4type(String type) {
		List<CoreDO> l = objects.get(type);
		return l == null ? Collections.emptyIterator() : new ArrayList(l).iterator();
	}

	public void write() throws TransactionException {
		check();
		try {
			transaction.write();
		} catch (SQLException e) {
			throw new TransactionException(e);
		}
	}

	public void commit() throws TransactionException {
		check();
		write();
		try {
			transaction.commit();
		} catch (SQLException e) {
			throw new TransactionException(e);
		}
		objects.clear();
	}

	public void rollback() throws TransactionException {
		check();
		try {
			transaction.rollback();
		} catch (SQLException e) {
			throw new TransactionException(e);
		}
		objects.clear();
	}

	public void release() throws TransactionException {
		if (!released) {
			released = true;
			objects.clear();
			transaction.release();
		}
	}

	private void check() throws TransactionException {
		if (released) {
			throw new TransactionException("The transaction was already released");
		}
	}
}

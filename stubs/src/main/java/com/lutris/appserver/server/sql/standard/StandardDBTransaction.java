// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.appserver.server.sql.standard;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.List;

import com.lutris.appserver.server.sql.CoreDO;
import com.lutris.appserver.server.sql.DBConnection;
import com.lutris.appserver.server.sql.DBTransaction;

/** A database transaction over one allocated connection (auto-commit off). */
public class StandardDBTransaction implements DBTransaction {

	private static final int INSERT = 0;
	private static final int UPDATE = 1;
	private static final int DELETE = 2;

	private final DBConnection conn;
	private final List<Object[]> pending = new ArrayList<>();
	/** Objects this transaction inserted already (an object is inserted once). */
	private final Set<CoreDO> inserted = Collections.newSetFromMap(new IdentityHashMap<>());
	private boolean released;

	public StandardDBTransaction(DBConnection conn) throws SQLException {
		this.conn = conn;
		conn.setAutoCommit(false);
	}

	@Override
	public DBConnection getDBConnection() {
		if (released) {
			throw new IllegalStateException("Transaction already released");
		}
		return conn;
	}

	@Override
	public void insert(CoreDO obj) {
		for (Object[] op : pending) {
			if (op[1] == obj && (Integer) op[0] == INSERT) {
				return;
			}
		}
		if (inserted.contains(obj)) {
			return;
		}
		pending.add(new Object[] { INSERT, obj });
	}

	@Override
	public void update(CoreDO obj) {
		pending.add(new Object[] { UPDATE, obj });
	}

	@Override
	public void delete(CoreDO obj) {
		pending.add(new Object[] { DELETE, obj });
	}

	@Override
	public void write() throws SQLException {
		List<Object[]> todo = new ArrayList<>(pending);
		pending.clear();
		for (Object[] op : todo) {
			CoreDO obj = (CoreDO) op[1];
			switch ((Integer) op[0]) {
				case INSERT:
					obj.executeInsert(getDBConnection());
					inserted.add(obj);
					break;
				case UPDATE:
					obj.executeUpdate(getDBConnection());
					break;
				default:
					obj.executeDelete(getDBConnection());
			}
		}
	}

	@Override
	public void commit() throws SQLException {
		write();
		getDBConnection().commit();
	}

	@Override
	public void rollback() throws SQLException {
		pending.clear();
		inserted.clear();
		getDBConnection().rollback();
	}

	@Override
	public void release() {
		if (!released) {
			released = true;
			pending.clear();
			try {
				conn.rollback();
			} catch (SQLException ignored) {
				// nothing was left to roll back, or the connection is already gone
			}
			conn.release();
		}
	}

	@Override
	public boolean isReleased() {
		return released;
	}
}

// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.appserver.server.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** A stored data object: its id, its version, and the statements that insert, update and delete it. */
public abstract class CoreDO implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private ObjectId oid;
	private int version;
	private boolean persistent;

	public ObjectId get_OId() {
		return oid;
	}

	public void set_OId(ObjectId oid) {
		this.oid = oid;
	}

	public int get_Version() {
		return version;
	}

	public void set_Version(int version) {
		this.version = version;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public abstract PreparedStatement getInsertStatement(DBConnection con) throws SQLException;

	public abstract PreparedStatement getUpdateStatement(DBConnection con) throws SQLException;

	public abstract PreparedStatement getDeleteStatement(DBConnection con) throws SQLException;

	public void executeInsert(DBConnection con) throws SQLException {
		run(getInsertStatement(con));
		setPersistent(true);
	}

	public void executeUpdate(DBConnection con) throws SQLException {
		run(getUpdateStatement(con));
	}

	public void executeDelete(DBConnection con) throws SQLException {
		run(getDeleteStatement(con));
		setPersistent(false);
	}

	private static void run(PreparedStatement ps) throws SQLException {
		if (ps != null) {
			ps.executeUpdate();
		}
	}
}

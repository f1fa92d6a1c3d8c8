// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.appserver.server.sql;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The logical databases of the engine; hands out their connections and transactions and allocates
 * object ids (from the objectid table, in blocks).
 */
public class DatabaseManager {

	private static final int OID_BLOCK = 100;

	private final Map<String, LogicalDatabase> databases = new LinkedHashMap<>();
	private String defaultDB;
	private BigDecimal nextOid;
	private BigDecimal lastOidOfBlock;

	public synchronized void addLogicalDatabase(LogicalDatabase db) {
		databases.put(db.getName(), db);
		if (defaultDB == null) {
			defaultDB = db.getName();
		}
	}

	public String getDefaultDB() {
		return defaultDB;
	}

	public void setDefaultDatabase(String name) {
		this.defaultDB = name;
	}

	public LogicalDatabase findLogicalDatabase(String dbName) throws DatabaseManagerException {
		LogicalDatabase db = databases.get(dbName);
		if (db == null) {
			throw new DatabaseManagerException("Unknown logical database: " + dbName);
		}
		return db;
	}

	public DBConnection allocateConnection() throws SQLException {
		return allocateConnection(defaultDB);
	}

	public DBConnection allocateConnection(String dbName) throws SQLException {
		try {
			return findLogicalDatabase(dbName).allocateConnection();
		} catch (DatabaseManagerException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public DBTransaction createTransaction() throws SQLException {
		return createTransaction(defaultDB);
	}

	public DBTransaction createTransaction(String dbName) throws SQLException {
		try {
			return findLogicalDatabase(dbName).createTransaction();
		} catch (DatabaseManagerException e) {
			throw new SQLException(e.getMessage(), e);
		}
	}

	public int getActiveConnectionCount(String dbName) throws DatabaseManagerException {
		return findLogicalDatabase(dbName).getActiveConnectionCount();
	}

	/** The next free object id; ids are reserved in the objectid table a block at a time. */
	public synchronized ObjectId allocateObjectId() throws ObjectIdException {
		if (nextOid == null || nextOid.compareTo(lastOidOfBlock) > 0) {
			reserveBlock();
		}
		ObjectId oid = new ObjectId(nextOid);
		nextOid = nextOid.add(BigDecimal.ONE);
		return oid;
	}

	private void reserveBlock() throws ObjectIdException {
		DBConnection con = null;
		try {
			con = allocateConnection();
			con.setAutoCommit(false);
			BigDecimal start;
			try (PreparedStatement ps = con.getConnection().prepareStatement("SELECT next FROM objectid FOR UPDATE");
					ResultSet rs = ps.executeQuery()) {
				start = rs.next() ? rs.getBigDecimal(1) : null;
			}
			if (start == null) {
				start = BigDecimal.valueOf(1000000);
				try (PreparedStatement ps = con.getConnection().prepareStatement("INSERT INTO objectid (next) VALUES (?)")) {
					ps.setBigDecimal(1, start.add(BigDecimal.valueOf(OID_BLOCK)));
					ps.executeUpdate();
				}
			} else {
				try (PreparedStatement ps = con.getConnection().prepareStatement("UPDATE objectid SET next = ?")) {
					ps.setBigDecimal(1, start.add(BigDecimal.valueOf(OID_BLOCK)));
					ps.executeUpdate();
				}
			}
			con.commit();
			nextOid = start;
			lastOidOfBlock = start.add(BigDecimal.valueOf(OID_BLOCK - 1));
		} catch (SQLException e) {
			if (con != null) {
				try {
					con.rollback();
				} catch (SQLException ignored) {
					// the reservation failed anyway
				}
			}
			throw new ObjectIdException("Cannot allocate object id: " + e.getMessage(), e);
		} finally {
			if (con != null) {
				con.release();
			}
		}
	}
}

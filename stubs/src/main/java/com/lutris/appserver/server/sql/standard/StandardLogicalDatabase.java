// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.appserver.server.sql.standard;

import java.sql.SQLException;
import java.sql.ResultSet;

import com.lutris.appserver.server.sql.ConnectionAllocator;
import com.lutris.appserver.server.sql.DBConnection;
import com.lutris.appserver.server.sql.DBTransaction;
import com.lutris.appserver.server.sql.LogicalDatabase;

/** A logical database served by one connection allocator. */
public class StandardLogicalDatabase implements LogicalDatabase {

	protected String name;
	protected String dbType;
	protected String driverClassName;
	protected ConnectionAllocator connectionAllocator;
	protected int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
	protected int resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;

	public StandardLogicalDatabase(String name, String dbType, String driverClassName) {
		this.name = name;
		this.dbType = dbType;
		this.driverClassName = driverClassName;
	}

	public void setConnectionAllocator(ConnectionAllocator connectionAllocator) {
		this.connectionAllocator = connectionAllocator;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getType() {
		return dbType;
	}

	public String getDriverProperty(String paramName) {
		return org.enhydra.dods.Common.getDodsConfProperty("Drivers/" + driverClassName + "/" + paramName, dbType);
	}

	public int getResultSetType() {
		return resultSetType;
	}

	public int getResultSetConcurrency() {
		return resultSetConcurrency;
	}

	@Override
	public DBConnection allocateConnection() throws SQLException {
		return connectionAllocator.allocate();
	}

	@Override
	public DBTransaction createTransaction() throws SQLException {
		return new StandardDBTransaction(allocateConnection());
	}

	@Override
	public int getActiveConnectionCount() {
		return connectionAllocator.getActiveCount();
	}
}

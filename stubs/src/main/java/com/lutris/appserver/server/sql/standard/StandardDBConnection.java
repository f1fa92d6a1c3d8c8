// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.appserver.server.sql.standard;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import com.lutris.appserver.server.sql.ConnectionAllocator;
import com.lutris.appserver.server.sql.DBConnection;

/** A plain JDBC connection handed out by a StandardConnectionAllocator. */
public class StandardDBConnection implements DBConnection {

	private final ConnectionAllocator allocator;
	private final String url;
	private final String user;
	private Connection connection;
	private boolean allocated;
	private boolean closed;
	private boolean markedForDrop;

	public StandardDBConnection(ConnectionAllocator allocator, Connection connection, String url, String user) {
		this.allocator = allocator;
		this.connection = connection;
		this.url = url;
		this.user = user;
	}

	void allocate() {
		allocated = true;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public boolean isClosed() {
		try {
			return closed || connection == null || connection.isClosed();
		} catch (SQLException e) {
			return true;
		}
	}

	@Override
	public void validate() throws SQLException {
		if (!allocated) {
			throw new SQLException("attempt to access connection which was released.");
		}
		if (isClosed()) {
			throw new SQLException("attempt to access a closed connection.");
		}
	}

	@Override
	public void reset() throws SQLException {
		if (!isClosed() && !connection.getAutoCommit()) {
			connection.rollback();
			connection.setAutoCommit(true);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		validate();
		return connection.prepareStatement(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		validate();
		return connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		validate();
		return connection.prepareCall(sql);
	}

	@Override
	public ResultSet executeQuery(PreparedStatement preparedStatement, String message) throws SQLException {
		validate();
		return preparedStatement.executeQuery();
	}

	@Override
	public ResultSet executeQuery(String sql) throws SQLException {
		validate();
		return connection.createStatement().executeQuery(sql);
	}

	@Override
	public int executeUpdate(String sql) throws SQLException {
		validate();
		return connection.createStatement().executeUpdate(sql);
	}

	@Override
	public int executeUpdate(PreparedStatement preparedStatement, String message) throws SQLException {
		validate();
		return preparedStatement.executeUpdate();
	}

	@Override
	public boolean execute(String sql) throws SQLException {
		validate();
		return connection.createStatement().execute(sql);
	}

	@Override
	public void release() {
		if (allocated) {
			allocated = false;
			try {
				reset();
			} catch (SQLException e) {
				markedForDrop = true;
			}
			if (markedForDrop) {
				allocator.drop(this);
			} else {
				allocator.release(this);
			}
		}
	}

	@Override
	public boolean handleException(SQLException e) {
		markedForDrop = true;
		return false;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			try {
				connection.close();
			} catch (SQLException ignored) {
				// already gone
			}
		}
	}

	@Override
	public void setAutoCommit(boolean on) throws SQLException {
		validate();
		connection.setAutoCommit(on);
	}

	@Override
	public void commit() throws SQLException {
		validate();
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
	}

	@Override
	public void rollback() throws SQLException {
		validate();
		if (!connection.getAutoCommit()) {
			connection.rollback();
		}
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public String getDatabaseName() {
		return allocator.getDatabaseName();
	}
}

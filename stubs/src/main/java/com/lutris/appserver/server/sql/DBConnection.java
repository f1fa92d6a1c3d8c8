// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.appserver.server.sql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** A pooled JDBC connection. */
public interface DBConnection {

	Connection getConnection();

	boolean isClosed();

	void validate() throws SQLException;

	void reset() throws SQLException;

	PreparedStatement prepareStatement(String sql) throws SQLException;

	PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException;

	CallableStatement prepareCall(String sql) throws SQLException;

	ResultSet executeQuery(PreparedStatement preparedStatement, String message) throws SQLException;

	ResultSet executeQuery(String sql) throws SQLException;

	int executeUpdate(String sql) throws SQLException;

	int executeUpdate(PreparedStatement preparedStatement, String message) throws SQLException;

	boolean execute(String sql) throws SQLException;

	void release();

	boolean handleException(SQLException e);

	void close();

	void setAutoCommit(boolean on) throws SQLException;

	void commit() throws SQLException;

	void rollback() throws SQLException;

	String getUrl();

	String getUser();

	String getDatabaseName();
}

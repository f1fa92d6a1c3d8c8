// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.appserver.server.sql;

import java.sql.SQLException;

/** A named database and its connection allocator. */
public interface LogicalDatabase {

	String getName();

	String getType();

	DBConnection allocateConnection() throws SQLException;

	DBTransaction createTransaction() throws SQLException;

	int getActiveConnectionCount();
}

// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.appserver.server.sql;

import java.sql.SQLException;
import java.util.Date;

/** Hands out and takes back the connections of one logical database. */
public interface ConnectionAllocator {

	DBConnection allocate() throws SQLException;

	void release(DBConnection dbConnection);

	void drop(DBConnection dbConnection);

	void dropAllNow();

	int getActiveCount();

	int getMaxCount();

	Date getMaxCountDate();

	void resetMaxCount();

	long getRequestCount();

	String getDatabaseName();
}

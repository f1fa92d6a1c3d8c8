// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.appserver.server.sql;

import java.sql.SQLException;

/** A pooled connection that also tells its pool entry time and use count. */
public interface ExtendedDBConnection extends DBConnection {

	void allocate() throws SQLException;

	void setConnectionUsageCounter(int count);
}

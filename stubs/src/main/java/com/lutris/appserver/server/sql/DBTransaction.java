// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package com.lutris.appserver.server.sql;

import java.sql.SQLException;

/**
 * One database transaction over one connection: data objects queued by insert, update and delete
 * are written by write (and by commit), then committed or rolled back together.
 */
public interface DBTransaction {

	DBConnection getDBConnection();

	void insert(CoreDO obj);

	void update(CoreDO obj);

	void delete(CoreDO obj);

	void write() throws SQLException;

	void commit() throws SQLException;

	void rollback() throws SQLException;

	void release();

	boolean isReleased();
}

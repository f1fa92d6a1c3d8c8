// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.dods;

import java.sql.ResultSet;
import java.sql.SQLException;

import com.lutris.appserver.server.sql.DBConnection;
import com.lutris.dods.builder.generator.query.RDBColumn;

/** How a JDBC driver stores and reads binary columns. */
public interface DriverDependencies {

	boolean isBlobAccessSpecial();

	void insertBlob(DBConnection conn, byte[] cont, RDBColumn primary, RDBColumn column, String handle) throws SQLException;

	byte[] readBlob(ResultSet rs, String colName) throws SQLException;
}

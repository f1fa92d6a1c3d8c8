// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.instancepersistence.data;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import com.lutris.appserver.server.sql.CoreDO;
import com.lutris.appserver.server.sql.DBConnection;
import com.lutris.appserver.server.sql.ObjectId;
import com.lutris.dods.builder.generator.query.DataObjectException;

/**
 * A process row (table processes) as read or written in an engine transaction: its object id,
 * version and process id. The engine writes the row itself; this object only updates the version.
 */
public class ProcessDO extends CoreDO {
	private static final long serialVersionUID = 1L;

	private final String id;

	public ProcessDO(ObjectId oid, int version, String id) {
		set_OId(oid);
		set_Version(version);
		setPersistent(true);
		this.id = id;
	}

	public String getId() throws DataObjectException {
		return id;
	}

	public int getVersion() {
		return get_Version();
	}

	@Override
	public PreparedStatement getInsertStatement(DBConnection con) throws SQLException {
		return null;
	}

	@Override
	public PreparedStatement getUpdateStatement(DBConnection con) throws SQLException {
		PreparedStatement ps = con.prepareStatement("UPDATE processes SET objectversion = ? WHERE objectid = ?");
		ps.setInt(1, get_Version());
		ps.setBigDecimal(2, get_OId().toBigDecimal());
		return ps;
	}

	@Override
	public PreparedStatement getDeleteStatement(DBConnection con) throws SQLException {
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ProcessDO && ((ProcessDO) o).get_OId().equals(get_OId());
	}

	@Override
	public int hashCode() {
		return get_OId().hashCode();
	}
}

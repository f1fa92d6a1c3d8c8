// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.instancepersistence.data;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import com.lutris.appserver.server.sql.CoreDO;
import com.lutris.appserver.server.sql.DBConnection;
import com.lutris.appserver.server.sql.ObjectId;
import com.lutris.dods.builder.generator.query.DataObjectException;

/**
 * An activity row (table activities) as read or written in an engine transaction: its object id,
 * version, activity id and process id.
 */
public class ActivityDO extends CoreDO {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String processId;

	public ActivityDO(ObjectId oid, int version, String id, String processId) {
		set_OId(oid);
		set_Version(version);
		setPersistent(true);
		this.id = id;
		this.processId = processId;
	}

	public String getId() throws DataObjectException {
		return id;
	}

	public String getProcessId() throws DataObjectException {
		return processId;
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
		PreparedStatement ps = con.prepareStatement("UPDATE activities SET objectversion = ? WHERE objectid = ?");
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
		return o instanceof ActivityDO && ((ActivityDO) o).get_OId().equals(get_OId());
	}

	@Override
	public int hashCode() {
		return get_OId().hashCode();
	}
}

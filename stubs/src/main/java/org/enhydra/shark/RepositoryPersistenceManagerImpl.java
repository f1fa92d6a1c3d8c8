// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.RepositoryTransaction;
import org.enhydra.shark.api.internal.repositorypersistence.EntityNotFoundRepositoryException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryException;
import org.enhydra.shark.api.internal.repositorypersistence.RepositoryPersistenceManager;
import org.enhydra.shark.plusworkflow.databasemanager.HibernateDatabaseManager;
import org.enhydra.shark.repositorypersistence.DODSRepositoryTransaction;
import org.enhydra.shark.repositorypersistence.HibernateRepositoryTransaction;

/** Stores XPDL packages by id and version in the tables xpdls and xpdldata. */
public class RepositoryPersistenceManagerImpl implements RepositoryPersistenceManager {

	static Connection conn(RepositoryTransaction t) throws RepositoryException {
		if (t instanceof HibernateRepositoryTransaction) {
			return ((HibernateRepositoryTransaction) t).getSession().doReturningWork(c -> c);
		}
		if (t instanceof DODSRepositoryTransaction) {
			return ((DODSRepositoryTransaction) t).getDODSTransaction().getDBConnection().getConnection();
		}
		throw new RepositoryException("Not a repository transaction: " + t);
	}

	private static List<String> strings(RepositoryTransaction t, String sql, String... params) throws RepositoryException {
		try (PreparedStatement ps = conn(t).prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			List<String> r = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					r.add(rs.getString(1));
				}
			}
			return r;
		} catch (SQLException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	public boolean doesXPDLExist(RepositoryTransaction t, String xpdlId) throws RepositoryException {
		return !strings(t, "SELECT xpdlversion FROM xpdls WHERE xpdlid = ?", xpdlId).isEmpty();
	}

	public boolean doesXPDLExist(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException {
		return !strings(t, "SELECT xpdlversion FROM xpdls WHERE xpdlid = ? AND xpdlversion = ?", xpdlId, xpdlVersion).isEmpty();
	}

	/** The highest version of the package (versions are whole numbers). */
	public String getCurrentVersion(RepositoryTransaction t, String xpdlId) throws RepositoryException {
		String max = null;
		for (String v : getXPDLVersions(t, xpdlId)) {
			if (max == null || Long.parseLong(v) > Long.parseLong(max)) {
				max = v;
			}
		}
		if (max == null) {
			throw new EntityNotFoundRepositoryException("No package " + xpdlId + " in the repository");
		}
		return max;
	}

	public String getNextVersion(RepositoryTransaction t, String xpdlId) throws RepositoryException {
		return doesXPDLExist(t, xpdlId) ? String.valueOf(Long.parseLong(getCurrentVersion(t, xpdlId)) + 1) : "1";
	}

	public List<String> getExistingXPDLIds(RepositoryTransaction t) throws RepositoryException {
		return strings(t, "SELECT DISTINCT xpdlid FROM xpdls ORDER BY xpdlid");
	}

	public List<String> getXPDLVersions(RepositoryTransaction t, String xpdlId) throws RepositoryException {
		return strings(t, "SELECT xpdlversion FROM xpdls WHERE xpdlid = ? ORDER BY objectid", xpdlId);
	}

	public byte[] getXPDL(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException {
		return bytes(t, "xpdlcontent", xpdlId, xpdlVersion);
	}

	public byte[] getSerializedXPDLObject(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException {
		return bytes(t, "xpdlclasscontent", xpdlId, xpdlVersion);
	}

	private byte[] bytes(RepositoryTransaction t, String column, String xpdlId, String xpdlVersion) throws RepositoryException {
		try (PreparedStatement ps = conn(t).prepareStatement("SELECT d." + column + " FROM xpdldata d JOIN xpdls x ON x.objectid = d.xpdl WHERE x.xpdlid = ? AND x.xpdlversion = ? ORDER BY d.cnt")) {
			ps.setString(1, xpdlId);
			ps.setString(2, xpdlVersion);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new EntityNotFoundRepositoryException("No package " + xpdlId + " version " + xpdlVersion + " in the repository");
				}
				return rs.getBytes(1);
			}
		} catch (SQLException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	/** Stores a package version: its XPDL text and the serialized loaded package. */
	public void uploadXPDL(RepositoryTransaction t, String xpdlId, String xpdlVersion, byte[] xpdl, byte[] serializedPkg) throws RepositoryException {
		try {
			Connection c = conn(t);
			BigDecimal oid = oid();
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO xpdls (objectid, objectversion, xpdlid, xpdlversion, xpdlclassversion, xpdluploadtime) VALUES (?, 0, ?, ?, 1, ?)")) {
				ps.setBigDecimal(1, oid);
				ps.setString(2, xpdlId);
				ps.setString(3, xpdlVersion);
				ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
				ps.executeUpdate();
			}
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO xpdldata (objectid, objectversion, xpdlcontent, xpdlclasscontent, xpdl, cnt) VALUES (?, 0, ?, ?, ?, 1)")) {
				ps.setBigDecimal(1, oid());
				ps.setBytes(2, xpdl);
				ps.setBytes(3, serializedPkg);
				ps.setBigDecimal(4, oid);
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	public void deleteXPDL(RepositoryTransaction t, String xpdlId, String xpdlVersion) throws RepositoryException {
		try {
			Connection c = conn(t);
			try (PreparedStatement ps = c.prepareStatement("DELETE FROM xpdldata WHERE xpdl IN (SELECT objectid FROM xpdls WHERE xpdlid = ? AND xpdlversion = ?)")) {
				ps.setString(1, xpdlId);
				ps.setString(2, xpdlVersion);
				ps.executeUpdate();
			}
			try (PreparedStatement ps = c.prepareStatement("DELETE FROM xpdls WHERE xpdlid = ? AND xpdlversion = ?")) {
				ps.setString(1, xpdlId);
				ps.setString(2, xpdlVersion);
				ps.executeUpdate();
			}
		} catch (SQLException e) {
			throw new RepositoryException(e.getMessage(), e);
		}
	}

	private static BigDecimal oid() throws RepositoryException {
		try {
			if (DODS.isStarted()) {
				return DODS.getDatabaseManager().allocateObjectId().toBigDecimal();
			}
			HibernateDatabaseManager hdm = SharkEngineManager.getInstance().getHibernateDatabaseManager();
			if (hdm != null) {
				return hdm.allocateObjectId();
			}
		} catch (Exception e) {
			throw new RepositoryException("Cannot allocate object id", e);
		}
		throw new RepositoryException("No database to allocate object ids from");
	}
}

// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.utilities.dods;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.lutris.appserver.server.sql.DBConnection;

import org.enhydra.dods.DODS;

/** Named counters of the engine (table counters), each counting up from 1. */
public class DODSUtilities {

	public static synchronized BigDecimal getNext(String counterName) throws Exception {
		DBConnection con = DODS.getDatabaseManager().allocateConnection();
		try {
			Connection c = con.getConnection();
			c.setAutoCommit(false);
			BigDecimal next;
			try (PreparedStatement ps = c.prepareStatement("SELECT the_number FROM counters WHERE name = ? FOR UPDATE")) {
				ps.setString(1, counterName);
				try (ResultSet rs = ps.executeQuery()) {
					next = rs.next() ? rs.getBigDecimal(1).add(BigDecimal.ONE) : null;
				}
			}
			if (next == null) {
				next = BigDecimal.ONE;
				try (PreparedStatement ps = c.prepareStatement("INSERT INTO counters (objectid, objectversion, name, the_number) VALUES (?, 0, ?, ?)")) {
					ps.setBigDecimal(1, DODS.getDatabaseManager().allocateObjectId().toBigDecimal());
					ps.setString(2, counterName);
					ps.setBigDecimal(3, next);
					ps.executeUpdate();
				}
			} else {
				try (PreparedStatement ps = c.prepareStatement("UPDATE counters SET the_number = ?, objectversion = objectversion + 1 WHERE name = ?")) {
					ps.setBigDecimal(1, next);
					ps.setString(2, counterName);
					ps.executeUpdate();
				}
			}
			c.commit();
			return next;
		} catch (Exception e) {
			con.rollback();
			throw e;
		} finally {
			con.release();
		}
	}
}

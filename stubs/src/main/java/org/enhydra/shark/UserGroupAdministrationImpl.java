// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.enhydra.dods.DODS;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.usertransaction.SharkDODSUserTransaction;
import org.enhydra.shark.utilities.MiscUtilities;

/** Users and groups of the engine (tables usertable, grouptable, usergrouptable). */
public class UserGroupAdministrationImpl implements UserGroupAdministration {

	private interface Work<T> {
		T run(Connection c) throws SQLException, BaseException;
	}

	private static Connection conn(UserTransaction t) throws BaseException {
		if (t instanceof SharkDODSUserTransaction) {
			return ((SharkDODSUserTransaction) t).getDODSTransaction().getDBConnection().getConnection();
		}
		throw new BaseException("Not a user transaction: " + t);
	}

	private static <T> T in(UserTransaction t, Work<T> w) throws BaseException {
		try {
			return w.run(conn(t));
		} catch (SQLException e) {
			throw new BaseException(e.getMessage(), e);
		}
	}

	/** Runs in a user transaction of its own, committed when the work succeeds. */
	private static <T> T own(Work<T> w) throws BaseException {
		UserTransaction t;
		try {
			t = Shark.getInstance().createUserTransaction();
		} catch (Exception e) {
			throw new BaseException("Cannot open user transaction", e);
		}
		try {
			T r = in(t, w);
			t.commit();
			return r;
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException(e.getMessage(), e);
		} finally {
			try {
				t.release();
			} catch (Exception ignored) {
				// already released
			}
		}
	}

	private static List<String> strings(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			List<String> r = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					r.add(rs.getString(1));
				}
			}
			return r;
		}
	}

	private static int exec(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		}
	}

	private static BigDecimal oid() throws BaseException {
		try {
			return DODS.getDatabaseManager().allocateObjectId().toBigDecimal();
		} catch (Exception e) {
			throw new BaseException("Cannot allocate object id", e);
		}
	}

	static boolean checkPassword(String username, String pwd) throws BaseException {
		if (username == null || pwd == null) {
			return false;
		}
		List<String> stored = own(c -> strings(c, "SELECT passwd FROM usertable WHERE userid = ?", username));
		return !stored.isEmpty() && MiscUtilities.passwordDigest(pwd).equals(stored.get(0));
	}

	public String[] getAllGroupnames() throws BaseException {
		return own(c -> strings(c, "SELECT groupid FROM grouptable ORDER BY groupid")).toArray(new String[0]);
	}

	public String[] getAllUsers() throws BaseException {
		return own(c -> strings(c, "SELECT userid FROM usertable ORDER BY userid")).toArray(new String[0]);
	}

	public String[] getAllUsers(String groupName) throws BaseException {
		return own(c -> usersOf(c, groupName)).toArray(new String[0]);
	}

	private static List<String> usersOf(Connection c, String groupName) throws SQLException {
		return strings(c, "SELECT u.userid FROM usertable u JOIN usergrouptable ug ON ug.userid = u.objectid JOIN grouptable g ON g.objectid = ug.groupid WHERE g.groupid = ? ORDER BY u.userid", groupName);
	}

	public boolean doesUserExist(String username) throws BaseException {
		return !own(c -> strings(c, "SELECT userid FROM usertable WHERE userid = ?", username)).isEmpty();
	}

	public boolean doesUserExist(UserTransaction t, String username) throws BaseException {
		return !in(t, c -> strings(c, "SELECT userid FROM usertable WHERE userid = ?", username)).isEmpty();
	}

	public boolean doesGroupExist(UserTransaction t, String groupName) throws BaseException {
		return !in(t, c -> strings(c, "SELECT groupid FROM grouptable WHERE groupid = ?", groupName)).isEmpty();
	}

	public boolean doesUserBelongToGroup(String groupName, String username) throws BaseException {
		return own(c -> usersOf(c, groupName)).contains(username);
	}

	public boolean doesUserBelongToGroup(UserTransaction t, String groupName, String username) throws BaseException {
		return in(t, c -> usersOf(c, groupName)).contains(username);
	}

	/** Makes the user (password stored as given) as a member of the group. */
	public void createUser(UserTransaction t, String groupName, String username, String password, String firstName, String lastName, String email) throws BaseException {
		if (doesUserExist(t, username)) {
			throw new BaseException("User " + username + " already exists");
		}
		BigDecimal oid = oid();
		in(t, c -> exec(c, "INSERT INTO usertable (objectid, objectversion, userid, firstname, lastname, passwd, email) VALUES (?, 0, ?, ?, ?, ?, ?)",
				oid, username, firstName, lastName, password, email));
		if (groupName != null) {
			addUserToGroup(t, groupName, username);
		}
	}

	public void createGroup(UserTransaction t, String groupName, String description) throws BaseException {
		if (doesGroupExist(t, groupName)) {
			throw new BaseException("Group " + groupName + " already exists");
		}
		BigDecimal oid = oid();
		in(t, c -> exec(c, "INSERT INTO grouptable (objectid, objectversion, groupid, description) VALUES (?, 0, ?, ?)", oid, groupName, description));
	}

	public void updateGroup(UserTransaction t, String groupName, String description) throws BaseException {
		if (in(t, c -> exec(c, "UPDATE grouptable SET description = ?, objectversion = objectversion + 1 WHERE groupid = ?", description, groupName)) == 0) {
			throw new BaseException("No group " + groupName);
		}
	}

	public void removeGroup(UserTransaction t, String groupName) throws BaseException {
		in(t, c -> exec(c, "DELETE FROM usergrouptable WHERE groupid IN (SELECT objectid FROM grouptable WHERE groupid = ?)", groupName));
		if (in(t, c -> exec(c, "DELETE FROM grouptable WHERE groupid = ?", groupName)) == 0) {
			throw new BaseException("No group " + groupName);
		}
	}

	public void addUserToGroup(UserTransaction t, String groupName, String username) throws BaseException {
		if (doesUserBelongToGroup(t, groupName, username)) {
			return;
		}
		BigDecimal oid = oid();
		int n = in(t, c -> exec(c, "INSERT INTO usergrouptable (objectid, objectversion, userid, groupid) SELECT ?, 0, u.objectid, g.objectid FROM usertable u, grouptable g WHERE u.userid = ? AND g.groupid = ?",
				oid, username, groupName));
		if (n == 0) {
			throw new BaseException("No user " + username + " or group " + groupName);
		}
	}

	public void removeUserFromGroup(UserTransaction t, String groupName, String username) throws BaseException {
		in(t, c -> exec(c, "DELETE FROM usergrouptable WHERE userid IN (SELECT objectid FROM usertable WHERE userid = ?) AND groupid IN (SELECT objectid FROM grouptable WHERE groupid = ?)",
				username, groupName));
	}

	private static String field(List<String> l) {
		return l.isEmpty() ? null : l.get(0);
	}

	public String getUserRealName(String username) throws BaseException {
		return own(c -> realName(c, username));
	}

	public String getUserRealName(UserTransaction t, String username) throws BaseException {
		return in(t, c -> realName(c, username));
	}

	private static String realName(Connection c, String username) throws SQLException, BaseException {
		String first = field(strings(c, "SELECT firstname FROM usertable WHERE userid = ?", username));
		String last = field(strings(c, "SELECT lastname FROM usertable WHERE userid = ?", username));
		if (first == null && last == null && strings(c, "SELECT userid FROM usertable WHERE userid = ?", username).isEmpty()) {
			throw new BaseException("No user " + username);
		}
		return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
	}

	public String getUserFirstName(String username) throws BaseException {
		return own(c -> field(strings(c, "SELECT firstname FROM usertable WHERE userid = ?", username)));
	}

	public String getUserLastName(String username) throws BaseException {
		return own(c -> field(strings(c, "SELECT lastname FROM usertable WHERE userid = ?", username)));
	}
}

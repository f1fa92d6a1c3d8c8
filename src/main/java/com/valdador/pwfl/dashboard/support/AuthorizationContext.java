/*
 * Computes a user's effective resource rights once, at construction, by reading the user's own
 * rights and each group's rights from the database and merging them into one map keyed by resource
 * level. For a level held more than once, the merge keeps the right whose type ranks first: type
 * 0, then type 1, then the earlier entry. A connection is opened and closed inside a single load,
 * and any failure is rethrown as a RuntimeException, so the constructor fails. The map is built
 * only in the constructor.
 */
package com.valdador.pwfl.dashboard.support;

import com.talrarex.database.authorization.Right;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.util.Assert;

class AuthorizationContext {

	private User user;
	private Map<String, Right> rights;
	
	public AuthorizationContext(User user) {
		Assert.notNull(user, "User must not be null");
		
		this.user = user;
		this.rights = loadRights();
	}

	public Map<String, Right> getRights() {
		return rights;
	}

	/**
	 * The connection is closed in finally on both success and failure, including when connectToDB
	 * itself threw and connection is still null.
	 */
	private Map<String, Right> loadRights() {
		Connection connection = null;
		try {
			connection = DBUtils.connectToDB();
			return loadRights(connection);
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			DBUtils.closeConnection(connection);
		}
	}
	
	private Map<String, Right> loadRights(Connection connection) throws SQLException {
		// The user's own map is mutated in place and returned as the merged result; the lookup
		// passes false for the user name and true for each group name.
		Map<String, Right> userRights = Authorization.getResourceRights(connection, user.getUserName(), false);
		for (UserGroup group : user.getGroups()) {
			Map<String, Right> groupRights = Authorization.getResourceRights(connection, group.getName(), true);
			merge(userRights, groupRights);
		}
		return userRights;
	}

	/**
	 * Levels found only in data are copied as they are; levels present in both maps are replaced
	 * by max of the two, e.g. merged type 2 and data type 1 leave type 1.
	 */
	private void merge(Map<String, Right> merged, Map<String, Right> data) {
		for (String level : data.keySet()) {
			if (!merged.containsKey(level)) {
				merged.put(level, data.get(level));
			} else {
				Right right = max(merged.get(level), data.get(level));
				merged.put(level, right);
			}
		}
	}
	
	/**
	 * Ranks rights by type: a 0 on either side wins, with lhs checked first; otherwise a 1 wins;
	 * if neither is 0 or 1, lhs is kept, e.g. (2, 3) gives lhs and (2, 1) gives rhs.
	 */
	private Right max(Right lhs, Right rhs) {
		final byte lhsType = lhs.getType();
		final byte rhsType = rhs.getType();
		if (lhsType == 0) {
			return lhs;
		} else if (rhsType == 0) {
			return rhs;
		} else if (lhsType == 1) {
			return lhs;
		} else if (rhsType == 1) {
			return rhs;
		}
		return lhs;				
	}

}

/*
 * Reads the pm_rights rows for one resource id and a user-or-group flag through a JDBC connection
 * the caller supplies, and maps each row to a Right carrying its database id. The connection is
 * never opened or closed here, so its transaction and lifetime stay with the caller.
 */
package com.talrarex.database.authorization;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Odczyt praw (tabela pm_rights) przez polaczenie JDBC wywolujacego.
 */
public class RightsManagerJdbc {

	private RightsManagerJdbc() {
	}

	/**
	 * Prawa uzytkownika (group = false) lub grupy (group = true) o podanym id.
	 */
	public static List<Right> getRights(Connection connection, String resourceId, boolean group) throws SQLException {
		List<Right> rights = new ArrayList<Right>();
		try (PreparedStatement statement = connection.prepareStatement(
				"SELECT id, is_resource_a_group, right_level, resource_id, right_type FROM pm_rights WHERE resource_id = ? AND is_resource_a_group = ?")) {
			statement.setString(1, resourceId);
			statement.setBoolean(2, group);
			// Try-with-resources closes the result set and the statement even when mapping a row
			// throws. An id with no rows gives an empty list, not null.
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					Right right = new Right(resultSet.getBoolean("is_resource_a_group"), resultSet.getString("right_level"),
							resultSet.getString("resource_id"), resultSet.getByte("right_type"));
					right.setId(resultSet.getLong("id"));
					rights.add(right);
				}
			}
		}
		return rights;
	}
}

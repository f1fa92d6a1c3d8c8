/*
 * DAO for user settings. It reads one setting by user name and setting name, lists all settings of
 * a user, or deletes them by user name.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.EditableDao;
import java.util.List;

public interface UserDataDao extends EditableDao<UserData, Long> {

	UserData get(String username, String name);

	List<UserData> get(String username);

	void delete(String username);
}

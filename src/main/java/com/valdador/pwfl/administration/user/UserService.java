/*
 * Contract for managing user accounts and groups: creating, activating, deactivating, deleting and
 * updating users, moving them between groups, looking users and groups up by login, name or id
 * with optional joins, and setting or hashing passwords. Several operations come as overloads that
 * differ only in how much the caller specifies, such as the four forms of deactivation. Every
 * exception named in the throws clauses extends RuntimeException, so callers are not forced to
 * catch any of them.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.exception.GroupAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import com.valdador.pwfl.administration.user.exception.UserAlreadyExistException;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import java.util.List;

public interface UserService {

	void createUser(User user, String groupName) throws GroupNotFoundException, UserAlreadyExistException;

	/**
	 * Takes group and position ids, where the other overload takes a single group name.
	 */
	void createUser(User user, List<Long> groupIds, List<Long> positionIds) throws UserAlreadyExistException, GroupNotFoundException;

	void deactivateUser(String userName);

	void deactivateUser(String userName, String targetUserName);

	void deactivateUser(String userName, String targetUserName, boolean transferActivities);

	void deactivateUser(Deactivation deactivation);

	void deleteUser(String userName);

	/**
	 * joins is varargs, so it may be empty; the other login lookup adds an onlyActive flag.
	 */
	User getUser(String userName, String... joins);

	void updateUser(User user);

	void removeUserFromGroups(String userId, List<String> groups);

	/**
	 * Unlike removeUserFromGroups, this form declares UserNotFoundException.
	 */
	void forceRemoveUserFromGroups(String userId, List<String> groups) throws UserNotFoundException;

	void addUserToGroups(String userName, List<String> groups) throws GroupNotFoundException;

	void activateUser(String userName);

	boolean isActive(String userName) throws UserNotFoundException;

	User getUser(Long id, String... joins);

	UserGroup getGroup(Long id, String... joins);

	UserGroup getGroup(String name, String... joins);

	void createGroup(UserGroup group) throws GroupAlreadyExistException;

	void deleteGroup(String groupName) throws GroupNotFoundException;

	void updateGroup(UserGroup userGroup) throws GroupNotFoundException;

	User getUser(String userName, boolean onlyActive, String... joins);

	void changeUserPassword(String userName, String password) throws UserNotFoundException;

	String hashPassword(String rawPassword);
}

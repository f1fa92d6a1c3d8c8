// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** The engine's users and groups. */
public interface UserGroupAdministration {

	String[] getAllGroupnames() throws BaseException;

	String[] getAllUsers() throws BaseException;

	String[] getAllUsers(String groupName) throws BaseException;

	boolean doesUserExist(String username) throws BaseException;

	boolean doesUserExist(UserTransaction t, String username) throws BaseException;

	boolean doesGroupExist(UserTransaction t, String groupName) throws BaseException;

	boolean doesUserBelongToGroup(String groupName, String username) throws BaseException;

	boolean doesUserBelongToGroup(UserTransaction t, String groupName, String username) throws BaseException;

	void createUser(UserTransaction t, String groupName, String username, String password, String firstName, String lastName, String email) throws BaseException;

	void createGroup(UserTransaction t, String groupName, String description) throws BaseException;

	void updateGroup(UserTransaction t, String groupName, String description) throws BaseException;

	void removeGroup(UserTransaction t, String groupName) throws BaseException;

	void addUserToGroup(UserTransaction t, String groupName, String username) throws BaseException;

	void removeUserFromGroup(UserTransaction t, String groupName, String username) throws BaseException;

	String getUserRealName(String username) throws BaseException;

	String getUserRealName(UserTransaction t, String username) throws BaseException;

	String getUserFirstName(String username) throws BaseException;

	String getUserLastName(String username) throws BaseException;
}

/*
 * Moves a user's activity assignments to other users or groups, creates and checks single
 * assignments, and reads assignments and their counts. The transfer overloads narrow down to
 * transferToUsersAndReturnAssignments. A null process definition id widens a transfer to all of
 * the old user's assignments, and an activity definition id only applies together with a process
 * definition id. Group targets are expanded to their member user names, with the old user removed.
 */
package com.valdador.pwfl.workflow.assignment;

import com.valdador.pwfl.administration.user.exception.GroupNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import org.enhydra.shark.api.SharkTransaction;
import org.springframework.transaction.TransactionStatus;

public interface AssignmentService {

	void transferAllToUser(String oldUser, String newUser);

	List<Map<String, Object>> transferAllToUsersAndReturnAssignments(String oldUser, String newUser);

	/**
	 * assignments is keyed by user name, as getAllUserAssignments returns it. When it is given,
	 * the old user's assignments are taken from it instead of being queried.
	 */
	List<Map<String, Object>> transferAllToUsersAndReturnAssignments(String oldUser, String newUser, Map<String, List<UserAssignmentDto>> assignments);

	void transferAllToUsers(String oldUser, List<String> newUsers);

	void transferAllToGroup(String oldUser, String newGroup) throws GroupNotFoundException;

	void transferAllToGroups(String oldUser, List<String> newGroups) throws GroupNotFoundException;

	void transferToGroup(String processDefId, String activityDefId, String oldUser, String newGroup);

	void transferToGroups(String processDefId, String activityDefId, String oldUser, List<String> newGroups);

	void transferToGroups(String processDefId, String activityDefId, String oldUser, List<String> newGroups, boolean skipSubstitutions, boolean skipNotifications);

	void transferToUser(String processDefId, String activityDefId, String oldUser, String newUser);

	void transferToUsers(String processDefId, String activityDefId, String oldUser, List<String> newUsers);

	List<Map<String, Object>> transferToUsersAndReturnAssignemnts(String processDefId, String activityDefId, String oldUser, List<String> newUsers);

	List<Map<String, Object>> transferToUsersAndReturnAssignments(String processDefId, String activityDefId, String oldUser, List<String> newUsers, Map<String, List<UserAssignmentDto>> allAssignments, boolean skipSubstitutions, boolean skipNotifications);


	/**
	 * Transfers each process's assignments in its own transaction on a pool thread. A failure is
	 * recorded by process id in the result instead of being thrown.
	 */
	TransferExecutionResult transferToUsersConcurrently(String processDefId, String activityDefId, String oldUser, List<String> newUsers, Map<String, List<UserAssignmentDto>> allAssignments, boolean skipSubstitutions, boolean skipNotifications, BiConsumer<String, List<UserAssignmentDto>> onTransferredAssignments);

	/**
	 * The substitutes of the new users are also assigned, with SUBSTITUTION.
	 */
	void transferActivityToUsers(String processDefId, String processId, String activityId, String oldUser, List<String> newUsers, TransferType transferType);


	void assignActivityToUser(String processId, String activityId, String userName) throws Exception;

	boolean isAssignedToUser(String processId, String activityId, String userName);

	List<Map<String, Object>> getAssignments(String processDefId, String activityDefId, String userName);

	long getAssignmentsCount(String processDefId, String activityDefId, String userName);

	/**
	 * The result is keyed by user name, and it is empty when either set is empty.
	 */
	Map<String, List<UserAssignmentDto>> getAllUserAssignments(Set<String> allUsers, Set<String> allActivitiesDefId);

	/**
	 * Counts all of the user's assignments, with no definition filters.
	 */
	int getAssignmentsCount(String userName);


}

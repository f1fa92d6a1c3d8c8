package com.valdador.pwfl.workflow.form.documentview.graphapi.users;

import java.util.List;

/**
 * Users and group memberships of the Microsoft Graph directory.
 */
public interface MicrosoftGraphUsersService {

	/**
	 * All users (every page), with the attributes of the $select clause, filtered by the $filter
	 * expression when it is not blank; top is the page size.
	 */
	List<GraphUserDto> getUsers(String selectClause, String filterByAttributes, int top);

	List<GraphGroupDto> getUserGroups(String userId);

}

/*
 * Declares the substitution operations: creating, adding and deleting a substitution, a paged,
 * sorted search that returns a counted result, finding substitute users for a process type with or
 * without a role, and transferring substitutes from a source user to a target user.
 */
package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import java.util.List;

public interface SubstitutionService {

	void createSubstitution(Substitution substitution);

	/**
	 * Unlike createSubstitution, reports its outcome as a SubstitutionAddingType value.
	 */
	SubstitutionAddingType addSubstitution(Substitution substitution);

	void deleteSubstitution(Substitution substitution);

	CountedResult<SubstitutionDto> findSubstitutions(String username, String displayType, Integer start, Integer limit, String sortBy, SortDirection sortDirection);

	List<User> getSubstituteUsersForProcessType(String userName, String processDefId);

	List<User> getSubstituteUsersForProcessType(String userName, String processDefId, Role role);

	void transferSubstitute(String sourceUserName, String targetUserName);
}

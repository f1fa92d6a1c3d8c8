/*
 * Role operations: attaching roles to positions, lookups by id or identifiers, and syncing or
 * deleting a package's roles.
 */
package com.valdador.pwfl.administration.structure;


public interface RoleService {

	void addRole(Long positionId, Long roleId);

	void detachAllRoles(Long positionId);

	Role getRole(String packageId, String processDefId, String roleId);

	Role getRole(Long roleId);

	void syncRolesWithPackage(String packageId);

	void deleteRolesFromPackage(String packageId);

	void deleteUnusedRolesFromPackage(String packageId);
}

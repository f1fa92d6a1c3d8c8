/*
 * Contract for managing which PermissionType values each user or group ResourceId holds, exposed
 * as flat Permissions records, per-resource type lists or a PermissionTreeNode tree.
 */
package com.valdador.pwfl.administration.permissions;

import java.util.List;

public interface PermissionsService {

	List<Permissions> getPermissions();

	List<PermissionType> getPermissionTypesForResourceId(ResourceId resourceId);

	List<PermissionTreeNode> getTree();

	void addPermissions(ResourceId resourceId, List<PermissionType> permissionTypes);

	void editPermissions(ResourceId resourceId, List<PermissionType> permissionTypes);

	boolean deletePermission(ResourceId resourceId, boolean removeSubgroupsDeprecated);

	void setPermissionBasedOnType(Permissions permissions, PermissionType permissionType);
		
}

/*
 * Mutable node of a permission tree, holding a name, the PermissionType it stands for, and its
 * child nodes.
 */
package com.valdador.pwfl.administration.permissions;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@Setter
public final class PermissionTreeNode {
	private String name;
	private PermissionType permissionType;
	private List<PermissionTreeNode> children;
}

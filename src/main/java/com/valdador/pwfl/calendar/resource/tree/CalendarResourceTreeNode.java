/*
 * Sealed base of the resource tree, so every node is either a resource node or a group node.
 */
package com.valdador.pwfl.calendar.resource.tree;

public sealed abstract class CalendarResourceTreeNode permits CalendarResourceNode, CalendarResourceGroupNode {

	public abstract String getName();

	public abstract CalendarResourceNodeType getType();

}

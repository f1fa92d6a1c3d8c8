/*
 * Tree node for a resource group, holding the group, child nodes of either kind and an expanded
 * flag.
 */
package com.valdador.pwfl.calendar.resource.tree;

import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroup;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
public final class CalendarResourceGroupNode extends CalendarResourceTreeNode {

	private final CalendarResourceGroup resourceGroup;

	@Setter
	private List<CalendarResourceTreeNode> children = new ArrayList<>();

	@Setter
	private boolean expanded;

	public CalendarResourceGroupNode(CalendarResourceGroup resourceGroup) {
		this.resourceGroup = resourceGroup;
	}

	@Override
	public String getName() {
		return StringUtils.defaultString(resourceGroup.getTranslatedName(), resourceGroup.getName());
	}

	@Override
	public CalendarResourceNodeType getType() {
		return CalendarResourceNodeType.GROUP;
	}

}

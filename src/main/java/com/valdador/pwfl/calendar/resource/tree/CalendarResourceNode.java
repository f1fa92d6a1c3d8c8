/*
 * Leaf tree node that wraps a single calendar resource and reports itself as RESOURCE.
 */
package com.valdador.pwfl.calendar.resource.tree;

import com.valdador.pwfl.calendar.resource.CalendarResource;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
public final class CalendarResourceNode extends CalendarResourceTreeNode {

	private final CalendarResource resource;

	public CalendarResourceNode(CalendarResource resource) {
		this.resource = resource;
	}

	@Override
	public String getName() {
		// Uses the translated name and falls back to the raw name only when the translation is
		// null, so an empty translation is kept.
		return StringUtils.defaultString(resource.getTranslatedName(), resource.getName());
	}

	@Override
	public CalendarResourceNodeType getType() {
		return CalendarResourceNodeType.RESOURCE;
	}

}

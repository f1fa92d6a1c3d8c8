/*
 * Tells the two kinds of tree node apart: single resources and groups.
 */
package com.valdador.pwfl.calendar.resource.tree;

public enum CalendarResourceNodeType {
	RESOURCE, GROUP
}

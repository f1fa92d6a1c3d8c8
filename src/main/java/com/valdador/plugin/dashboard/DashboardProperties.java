/*
 * Immutable values for a new dashboard, built with the Lombok builder and passed to
 * DashboardService.createDashboard.
 */
package com.valdador.plugin.dashboard;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class DashboardProperties {

	private final String name;
	
	private final String description;
	
	private final String abbreviation;
	
	private final String color;
	
	private final boolean hideCopyButton;
	
}

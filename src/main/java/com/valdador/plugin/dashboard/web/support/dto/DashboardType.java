/*
 * Tells dashboards of type USER apart from those of type SYSTEM.
 */
package com.valdador.plugin.dashboard.web.support.dto;

public enum DashboardType {
	USER,

	SYSTEM;

}

/*
 * Read-only view of a dashboard: name, description, its gadgets and lookup of one gadget by id.
 */
package com.valdador.plugin.dashboard;

public interface Dashboard {

	/**
	 * Shared constant on the interface, visible to every implementation and caller as
	 * Dashboard.DASHBOARD_RESOLUTION.
	 */
	public static final int DASHBOARD_RESOLUTION = 24;

	public String getName();

	public String getDescription();

	public Gadget[] getGadgets();

	public Gadget getGadget(Long id);

}

/*
 * One user's or group's grants, held as a ResourceId plus one boolean flag per permission kind,
 * with Lombok getters and setters.
 */
package com.valdador.pwfl.administration.permissions;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Permissions {

	private ResourceId resourceId;
	private boolean system;
	private boolean admin;
	private boolean archive;
	private boolean docClasses;
	private boolean link;
	private boolean workflow;
	private boolean createProcess;
	private boolean searchProcess;
	private boolean stats;
	private boolean calendar;
	private boolean userAccount;
	private boolean reports;
	private boolean views;
	private boolean plugins;
	private boolean history;
	private boolean hideSystemDashboard;

	/**
	 * Creates the ResourceId here, so a blank name fails at construction; every flag starts false.
	 */
	public Permissions(String resourceName, boolean isGroup) {
		this.resourceId = new ResourceId(resourceName, isGroup);
	}
}

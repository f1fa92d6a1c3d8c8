/*
 * Mutable holder that ties one resource, identified by a name and a group flag, to a set of
 * independent boolean flags. Each flag is read and written only through its own getter and setter,
 * with no checks and no links between flags.
 */
package com.valdador.pwfl.administration.permissions;

public class Permission {
	
	/**
	 * Built by the constructor from the name and group flag, and later replaceable as a whole
	 * through setResourceId.
	 */
	private ResourceId resourceId;
	
	private boolean system;
	
	/**
	 * Every flag from here on starts false, because Java defaults boolean fields and the
	 * constructor sets none of them.
	 */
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
	 * Only the resource identity is set here. For example, new Permission(name, true) gives a
	 * group resource whose flags all read false until their setters are called.
	 */
	public Permission(String resourceName, boolean isGroup) {
		resourceId = new ResourceId(resourceName, isGroup);
	}

	public ResourceId getResourceId() {
		return resourceId;
	}

	public boolean isSystem() {
		return system;
	}

	public boolean isAdmin() {
		return admin;
	}

	public boolean isArchive() {
		return archive;
	}

	public boolean isDocClasses() {
		return docClasses;
	}

	public boolean isLink() {
		return link;
	}
	
	public boolean isWorkflow() {
		return workflow;
	}

	public boolean isCreateProcess() {
		return createProcess;
	}

	public boolean isSearchProcess() {
		return searchProcess;
	}
	
	public boolean isStats() {
		return stats;
	}

	public boolean isCalendar() {
		return calendar;
	}

	public boolean isUserAccount() {
		return userAccount;
	}

	public boolean isReports() {
		return reports;
	}

	public boolean isViews() {
		return views;
	}

	public boolean isPlugins() {
		return plugins;
	}

	public boolean isHistory() {
		return history;
	}

	public boolean isHideSystemDashboard() {
		return hideSystemDashboard;
	}

	/**
	 * Swaps the identity but keeps every flag value, so the same flag set then belongs to the new
	 * resource.
	 */
	public void setResourceId(ResourceId resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * Each setter stores its value as given and touches no other field, so setSystem(true) leaves
	 * admin and the rest unchanged.
	 */
	public void setSystem(boolean system) {
		this.system = system;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public void setArchive(boolean archive) {
		this.archive = archive;
	}

	public void setDocClasses(boolean docClasses) {
		this.docClasses = docClasses;
	}

	public void setLink(boolean link) {
		this.link = link;
	}
	
	public void setWorkflow(boolean workflow) {
		this.workflow = workflow;
	}

	public void setCreateProcess(boolean createProcess) {
		this.createProcess = createProcess;
	}

	public void setSearchProcess(boolean searchProcess) {
		this.searchProcess = searchProcess;
	}
	
	public void setStats(boolean stats) {
		this.stats = stats;
	}

	public void setCalendar(boolean calendar) {
		this.calendar = calendar;
	}

	public void setUserAccount(boolean userAccount) {
		this.userAccount = userAccount;
	}

	public void setReports(boolean reports) {
		this.reports = reports;
	}

	public void setViews(boolean views) {
		this.views = views;
	}

	public void setPlugins(boolean plugins) {
		this.plugins = plugins;
	}

	public void setHistory(boolean history) {
		this.history = history;
	}

	/**
	 * Like the others, this changes only its own flag.
	 */
	public void setHideSystemDashboard(boolean hideSystemDashboard) {
		this.hideSystemDashboard = hideSystemDashboard;
	}
}

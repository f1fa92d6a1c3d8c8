/*
 * Holds five independent boolean switches with fixed defaults, exposed only through getters and
 * setters; nothing in this class reads or combines them.
 */
package com.valdador.pwfl.workflow.form.datachooser.declaration;

public class AutoMappingConfig {

	/**
	 * Defaults: active, onlyUnique and filterValue start true, while clearMapped and
	 * suspendChildrenPropagation start false, so a new instance keeps these values until a setter
	 * changes them.
	 */
	private boolean active = true;
	private boolean clearMapped = false;
	private boolean onlyUnique = true;
	private boolean filterValue = true;
	private boolean suspendChildrenPropagation = false;


	public boolean isActive() {
		return active;
	}
	public void setActive(boolean active) {
		this.active = active;
	}
	public boolean isClearMapped() {
		return clearMapped;
	}
	public void setClearMapped(boolean clearMapped) {
		this.clearMapped = clearMapped;
	}
	public boolean isOnlyUnique() {
		return onlyUnique;
	}
	public void setOnlyUnique(boolean onlyUnique) {
		this.onlyUnique = onlyUnique;
	}
	public boolean isFilterValue() {
		return filterValue;
	}
	public void setFilterValue(boolean filterValue) {
		this.filterValue = filterValue;
	}
	public boolean isSuspendChildrenPropagation() {
		return suspendChildrenPropagation;
	}
	public void setSuspendChildrenPropagation(boolean suspendChildrenPropagation) {
		this.suspendChildrenPropagation = suspendChildrenPropagation;
	}
}

/*
 * Carries one resource's rights on one process definition. The fields are boxed Booleans, so any
 * flag left unset is null, and unboxing it throws NullPointerException.
 */
package com.valdador.pwfl.workflow.process.protections;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * The Lombok all-args constructor takes all twelve fields in declaration order.
 */
@Getter
@Setter
@AllArgsConstructor
public class ProcessProtectionDto {
	private String resourceId;
	private Boolean isGroup;
	private String processDefId;
	private Boolean hasPreviewRight;
	private Boolean hasCreatingRight;
	private Boolean hasDeletingRight;
	private Boolean hasStatisticsRight; 
	private Boolean hasProcessHistoriesRight;
	private Boolean hasHistoryCommentsRight;
	private Boolean hasProcessDashboardAccessRight;
	private Boolean hasProcessVisibilityRight;
	private Boolean isGlobal;

	/**
	 * Sets resourceId and turns all eight right flags to false; isGroup, processDefId and isGlobal
	 * stay null.
	 */
	public ProcessProtectionDto(String resourceId) {
		super();
		this.resourceId = resourceId;
		hasPreviewRight = false;
		hasCreatingRight = false;
		hasDeletingRight = false;
		hasStatisticsRight = false;
		hasProcessHistoriesRight = false;
		hasProcessDashboardAccessRight=false;
		hasProcessVisibilityRight=false;
		hasHistoryCommentsRight = false;
	}
}

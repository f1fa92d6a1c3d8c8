package com.valdador.pwfl.workflow.activity;

import java.io.Serializable;
import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * When an activity was last opened: one row of pm_activatedtime per activity, the time kept in
 * milliseconds (as com.talrarex.database.ActivatedTimeTable reads it).
 */
@Entity
@Table(name = "pm_activatedtime")
public class ActivatedTime implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "activityid")
	private String activityId;

	@Column(name = "activatedtime")
	private Long activatedTime;

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public void setActivatedTime(Date activatedTime) {
		this.activatedTime = activatedTime != null ? activatedTime.getTime() : null;
	}
}

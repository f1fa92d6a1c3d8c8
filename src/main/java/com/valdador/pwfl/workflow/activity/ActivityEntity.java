/*
 * Maps one activity row onto the Activity interface with Lombok accessors, loading the process and
 * state rows lazily. Time columns hold epoch milliseconds, which the Date getters and setters
 * convert both ways, with null staying null. Created and activated time both use the activated
 * column, and started time uses the accepted one.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.process.ProcessEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Row of the engine's activity table, the mapped class behind {@link Activity}. Times are kept
 * as the engine stores them (epoch milliseconds) and given out as dates.
 */
@Entity
@Table(name = "activities")
@Getter
@Setter
public class ActivityEntity implements Activity {

	@Id
	@Column(name = "objectid")
	private Long objectId;

	@Column(name = "objectversion")
	private Long objectVersion;

	@Column(name = "id")
	private String activityId;

	@Column(name = "activitydefinitionid")
	private String activityDefinitionId;

	/**
	 * Mapped read-only (not insertable or updatable), so a value set on processId is never
	 * written; the process link is stored through the process join column below.
	 */
	@Column(name = "processid", insertable = false, updatable = false)
	private String processId;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "process")
	private ProcessEntity process;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "state")
	private ActivityStateEntity activityState;

	/**
	 * Inverse side (mappedBy), so adding to this set writes nothing, because ActivityAssignment's
	 * activity field owns the link. It starts as an empty set, not null.
	 */
	@OneToMany(mappedBy = "activity", fetch = FetchType.LAZY)
	private Set<ActivityAssignment> assignments = new HashSet<>();

	@Column(name = "name")
	private String name;

	@Column(name = "description")
	private String description;

	@Column(name = "resourceid")
	private String resourceId;

	@Column(name = "performer")
	private String performer;

	@Column(name = "activated")
	private Long lActivatedTime;

	@Column(name = "accepted")
	private Long lAcceptedTime;

	@Column(name = "laststatetime")
	private Long lLastStateTime;

	@Column(name = "limittime")
	private Long lLimitTime;

	/** State given directly (built from the engine); else read from the state row. */
	@Transient
	private ActivityState state;

	@Override
	public ActivityState getState() {
		// Resolves once and then caches: the state row's object id is looked up as a state number,
		// e.g. 1000001 gives RUNNING. An unknown number yields null, so the lookup runs again on
		// the next call. Once a state is cached, a later change of activityState is not seen.
		if (state == null && activityState != null) {
			state = ActivityState.getState(activityState.getObjectId());
		}
		return state;
	}

	@Override
	public boolean isOpen() {
		// True for RUNNING, NOT_STARTED and SUSPENDED, whose texts start with open; false when the
		// state is null.
		return ActivityState.isOpen(getState());
	}

	@Override
	public String getRawName() {
		return name;
	}

	@Override
	public String getRawDescription() {
		return description;
	}

	@Override
	public Date getCreatedTime() {
		return toDate(lActivatedTime);
	}

	public void setCreatedTime(Date date) {
		lActivatedTime = toLong(date);
	}

	@Override
	public Date getActivatedTime() {
		return toDate(lActivatedTime);
	}

	@Override
	public Date getStartedTime() {
		return toDate(lAcceptedTime);
	}

	public void setStartedTime(Date date) {
		lAcceptedTime = toLong(date);
	}

	@Override
	public Date getLastStateTime() {
		return toDate(lLastStateTime);
	}

	public void setLastStateTime(Date date) {
		lLastStateTime = toLong(date);
	}

	private static Date toDate(Long time) {
		return time == null ? null : new Date(time);
	}

	private static Long toLong(Date date) {
		return date == null ? null : date.getTime();
	}
}

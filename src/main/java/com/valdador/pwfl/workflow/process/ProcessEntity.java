/*
 * Maps a row of the processes table and serves it through the Process interface. Time columns hold
 * epoch milliseconds as Long, and the Date getters and setters convert through toDate and toLong,
 * passing null through both ways. The state comes from the transient field when it was set;
 * otherwise it is derived from the lazily loaded state row's name and cached in that field. Index
 * values are not mapped: callers fill the transient map with addIndex and read entries by id, and
 * a transient indexLoaded flag sits beside the map.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.workflow.activity.ActivityEntity;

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
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Row of the engine's process table, the mapped class behind {@link Process}. Times are kept as
 * the engine stores them (epoch milliseconds) and given out as dates.
 */
@Entity
@Table(name = "processes")
@Getter
@Setter
public class ProcessEntity implements Process {

	@Id
	@Column(name = "objectid")
	private Long objectId;

	@Column(name = "objectversion")
	private Long objectVersion;

	/**
	 * The engine's string process id, distinct from the numeric objectid key.
	 */
	@Column(name = "id")
	private String processId;

	/**
	 * Lazy, so touching it after the session closes can throw a lazy initialization error.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "processdefinition")
	private ProcessDefinition processDefinition;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "state")
	private ProcessStateEntity processState;

	/**
	 * Inverse side, because ActivityEntity.process owns the join, so changes made only to this set
	 * are not written.
	 */
	@OneToMany(mappedBy = "process", fetch = FetchType.LAZY)
	private Set<ActivityEntity> activities = new HashSet<>();

	@Column(name = "name")
	private String rawName;

	@Column(name = "description")
	private String description;

	@Column(name = "resourcerequesterid")
	private String resourceRequesterId;

	@Column(name = "activityrequesterid")
	private String activityRequesterId;

	@Column(name = "activityrequesterprocessid")
	private String activityRequesterProcessId;

	/**
	 * Epoch milliseconds; the Date accessors below convert it.
	 */
	@Column(name = "created")
	private Long lCreatedTime;

	@Column(name = "started")
	private Long lStartedTime;

	@Column(name = "laststatetime")
	private Long lLastStateTime;

	@Column(name = "limittime")
	private Long lLimitTime;

	/** State given directly (built from the engine); else read from the state row. */
	@Transient
	private ProcessState state;

	/** Index values read together with the process, by index id. */
	@Transient
	private Map<String, IndexInfo> indexes = new LinkedHashMap<>();

	@Transient
	private boolean indexLoaded;

	@Override
	public ProcessState getState() {
		// Example: a state row named open.running gives RUNNING, which is kept in the field so
		// later calls skip the lookup. An unknown name throws IllegalArgumentException from
		// ProcessState.getState.
		if (state == null && processState != null) {
			state = ProcessState.getState(processState.getName());
		}
		return state;
	}

	@Override
	public String getName() {
		// The stored name is returned as is; no translation is applied here.
		return rawName;
	}

	@Override
	public String getRawDescription() {
		return description;
	}

	@Override
	public Date getCreatedTime() {
		return toDate(lCreatedTime);
	}

	public void setCreatedTime(Date date) {
		lCreatedTime = toLong(date);
	}

	@Override
	public Date getStartedTime() {
		return toDate(lStartedTime);
	}

	public void setStartedTime(Date date) {
		lStartedTime = toLong(date);
	}

	@Override
	public Date getLastStateTime() {
		return toDate(lLastStateTime);
	}

	public void setLastStateTime(Date date) {
		lLastStateTime = toLong(date);
	}

	/**
	 * No Date setter exists for the limit time, so only the Lombok setter of the Long field writes
	 * it.
	 */
	@Override
	public Date getLimitTime() {
		return toDate(lLimitTime);
	}

	public IndexInfo getIndex(String id) {
		return indexes.get(id);
	}

	public void addIndex(IndexInfo index) {
		// A second index with the same id replaces the first and keeps the first one's position in
		// the LinkedHashMap.
		indexes.put(index.getId(), index);
	}

	/**
	 * Example: 0 gives the epoch instant, and null stays null instead of failing on unboxing.
	 */
	private static Date toDate(Long time) {
		return time == null ? null : new Date(time);
	}

	private static Long toLong(Date date) {
		return date == null ? null : date.getTime();
	}
}

/*
 * Search criteria for activity details: seven value filters plus two boolean switches, with a
 * deep-copying clone.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class ActivityDetailsSearchModelDto implements Serializable, Cloneable {

	private ValueSearchModelDto name;
	private ValueSearchModelDto performer;
	private ValueSearchModelDto state;
	private ValueSearchModelDto createdDate;
	private ValueSearchModelDto finishedDate;
	private ValueSearchModelDto deadlineTimeDays;
	private ValueSearchModelDto deadlineName;
	private boolean onlyActivitiesToOpen;
	private boolean onlyMyActivities;

	/**
	 * The no-arg constructor makes every filter non-null; the builder and all-args constructor
	 * leave unset filters null.
	 */
	public ActivityDetailsSearchModelDto() {
		name = new ValueSearchModelDto();
		performer = new ValueSearchModelDto();
		state = new ValueSearchModelDto();
		createdDate = new ValueSearchModelDto();
		finishedDate = new ValueSearchModelDto();
		deadlineTimeDays = new ValueSearchModelDto();
		deadlineName = new ValueSearchModelDto();
	}

	@Override
	protected ActivityDetailsSearchModelDto clone() throws CloneNotSupportedException {
		// super.clone copies the two booleans; each filter is then cloned so changes to the copy
		// don't touch the original, and a null filter makes this throw NullPointerException.
		ActivityDetailsSearchModelDto clone = (ActivityDetailsSearchModelDto) super.clone();

		clone.setName(name.clone());
		clone.setPerformer(performer.clone());
		clone.setState(state.clone());
		clone.setCreatedDate(createdDate.clone());
		clone.setFinishedDate(finishedDate.clone());
		clone.setDeadlineTimeDays(deadlineTimeDays.clone());
		clone.setDeadlineName(deadlineName.clone());

		return clone;
	}
}

/*
 * Models an activity identified by its process and activity ids, with an optional link to a
 * following activity, so activities form a singly linked chain that can be searched for a match or
 * walked to its end. Equality and hash code use only the two ids, so the accepted flag and the
 * link never affect comparisons.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache;

import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor
@EqualsAndHashCode(of = {"processId", "activityId"})
public class SequentialActivity {

	@NonNull
	private String processId;
	@NonNull
	private String activityId;
	private Boolean accepted = false;	
	private Optional<SequentialActivity> nextActivity = Optional.empty();
	
	// Replaces the Lombok setter so callers pass a plain activity; passing null clears the link to
	// empty.
	public void setNextActivity(SequentialActivity nextActivity) {
		this.nextActivity = Optional.ofNullable(nextActivity);
	}
	
	public boolean matches(SequentialActivity activity) {
		return findMatching(activity).isPresent();
	}
	
	public Optional<SequentialActivity> findMatching(SequentialActivity activity) {
		if(matchesThis(activity.getProcessId(), activity.getActivityId())) {
			return Optional.of(this);
		} else {
			if(nextActivity.isPresent()) {
				return nextActivity.get().findMatching(activity);
			}
		}
		return Optional.empty();
	}
	
	public SequentialActivity findLast() {
		if(nextActivity.isPresent()) {
			return nextActivity.get().findLast();
		}
		return this;
	}
	
	private boolean matchesThis(String processId, String activityId) {
		return this.processId.equals(processId) && this.activityId.equals(activityId);
	}	
}

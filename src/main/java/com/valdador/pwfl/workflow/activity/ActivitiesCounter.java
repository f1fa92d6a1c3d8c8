package com.valdador.pwfl.workflow.activity;

import java.util.List;

/**
 * Counts the activities of one kind (open, new, finished...) of a user, limited to the given process
 * definitions (all when the list is empty).
 */
@FunctionalInterface
public interface ActivitiesCounter {

	long countActivities(String userName, List<String> processDefinitionIds);
}

package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.CountedResult;

import java.util.List;

/**
 * Returns one page of the activities of one kind (open, new, finished...) of a user, limited to the
 * given process definitions (all when the list is empty), sorted as given.
 */
@FunctionalInterface
public interface ActivitiesProvider<T> {

	CountedResult<T> getActivities(String userName, List<String> processDefinitionIds, Integer start, Integer limit,
			String sortBy, SortDirection sortDirection);
}

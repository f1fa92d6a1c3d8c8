/*
 * Supplies one page of activities for a start index and page limit.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache;

import java.util.List;

@FunctionalInterface
public interface SequentialActivityProvider {
	public List<SequentialActivity> provide(Integer start, Integer limit);
}

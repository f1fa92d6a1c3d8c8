/*
 * Reads the deadlines set on an activity through a settable DeadlineDao.
 */
package com.valdador.pwfl.workflow.deadline;

import java.util.List;

public interface DeadlineService {

	void setDao(DeadlineDao dao);

	List<Deadline> getByActivityId(Long activityId);
}

/*
 * BaseDao data access for Deadline rows, keyed by their Long objectid.
 */
package com.valdador.pwfl.workflow.deadline;

import com.valdador.pwfl.support.BaseDao;


public interface DeadlineDao extends BaseDao<Deadline, Long> {

}

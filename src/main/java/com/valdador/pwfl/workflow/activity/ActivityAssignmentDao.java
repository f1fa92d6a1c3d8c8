/*
 * Data access for assignment rows, keyed by their Long object id.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.support.BaseDao;


public interface ActivityAssignmentDao extends BaseDao<ActivityAssignment, Long> {

}

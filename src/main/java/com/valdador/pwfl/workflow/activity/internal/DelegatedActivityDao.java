/*
 * Data access for DelegatedActivity entities keyed by Long, with editing operations inherited from
 * EditableDao.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;

public interface DelegatedActivityDao extends EditableDao<DelegatedActivity, Long> {

}

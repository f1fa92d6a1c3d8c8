/*
 * Editable data access for activities, keyed by a Long id.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.support.EditableDao;

public interface ActivityDao extends EditableDao<Activity, Long> {

}

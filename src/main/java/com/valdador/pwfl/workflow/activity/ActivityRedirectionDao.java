/*
 * Data access for ActivityRedirection rows by their Long id through EditableDao.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.support.EditableDao;

public interface ActivityRedirectionDao extends EditableDao<ActivityRedirection, Long> {

}

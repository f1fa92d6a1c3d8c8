/*
 * Data-access contract for result-file link rows keyed by Long id, adding nothing to EditableDao.
 */
package com.valdador.pwfl.administration.scheduledtask.file;

import com.valdador.pwfl.support.EditableDao;

public interface ScheduledTaskResultFileDao extends EditableDao<ScheduledTaskResultFile, Long>{

}

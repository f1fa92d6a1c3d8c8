/*
 * Spring repository bean that fulfils the result-file DAO through the generic Hibernate editable
 * base, with no queries of its own.
 */
package com.valdador.pwfl.administration.scheduledtask.file;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class ScheduledTaskResultFileDaoImpl extends HibernateEditableDao<ScheduledTaskResultFile, Long> implements ScheduledTaskResultFileDao{

}

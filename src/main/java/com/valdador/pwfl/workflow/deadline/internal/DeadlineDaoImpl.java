/*
 * Spring-registered repository for Deadline entities keyed by Long; its body is empty, so every
 * operation comes from HibernateBaseDao.
 */
package com.valdador.pwfl.workflow.deadline.internal;

import com.valdador.pwfl.support.HibernateBaseDao;
import com.valdador.pwfl.workflow.deadline.Deadline;
import com.valdador.pwfl.workflow.deadline.DeadlineDao;

import org.springframework.stereotype.Repository;

@Repository
public class DeadlineDaoImpl extends HibernateBaseDao<Deadline, Long> implements DeadlineDao {
}

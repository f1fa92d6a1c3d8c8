/*
 * Hibernate DAO for ProcessTranslationTable rows with Long keys; all of its data access comes from
 * HibernateBaseDao.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateBaseDao;
import com.valdador.pwfl.workflow.process.ProcessTranslationDao;
import com.valdador.pwfl.workflow.process.ProcessTranslationTable;

import org.springframework.stereotype.Repository;

@Repository
public class ProcessTranslationDaoImpl extends HibernateBaseDao<ProcessTranslationTable, Long> implements ProcessTranslationDao {
}

/*
 * Finds ProcessTranslationTable rows by process id using BaseFinderImpl's findByCriteria, which
 * runs against the ProcessTranslationDao injected through setDao.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.workflow.process.ProcessTranslationDao;
import com.valdador.pwfl.workflow.process.ProcessTranslationService;
import com.valdador.pwfl.workflow.process.ProcessTranslationTable;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(ProcessTranslationService.class)
public class ProcessTranslationServiceImpl extends BaseFinderImpl<ProcessTranslationTable, Long, ProcessTranslationDao> implements ProcessTranslationService {

    /**
     * Setter injection fills the inherited dao field that the finder methods query through.
     */
    @Autowired
    public void setDao(ProcessTranslationDao dao) {
        this.dao = dao;
    }

    /**
     * Builds an exact equality criterion on the processId property and returns every matching row,
     * or an empty result when none match, inside a transaction.
     */
    @Override
    @Transactional
    public List<ProcessTranslationTable> getByProcessId(String processId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ProcessTranslationTable.class);
        detachedCriteria.add(Restrictions.eq("processId", processId));

        return findByCriteria(detachedCriteria);
    }
}

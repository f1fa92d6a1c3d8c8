/*
 * Exposes the summary result DAO as a Spring service that runs each public call in a transaction.
 * Both query methods pass straight through to the DAO.
 */
package com.valdador.pwfl.workflow.summary.result;

import com.valdador.pwfl.util.EditableServiceImpl;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional
class SummaryResultServiceImpl extends EditableServiceImpl<SummaryResultEntity, Long, SummaryResultEntityDao>
        implements SummaryResultService {

    /**
     * Setter injection fills the dao field inherited from the base service, which both delegating
     * methods use.
     */
    @Autowired
    public void setDao(SummaryResultEntityDao dao) {
        this.dao = dao;
    }

    @Override
    public boolean existsResult(Long taskId, String processId) {
        return dao.existsResult(taskId, processId);
    }

    @Override
    public void clearResults(Long taskId) {
        dao.clearResults(taskId);
    }
}

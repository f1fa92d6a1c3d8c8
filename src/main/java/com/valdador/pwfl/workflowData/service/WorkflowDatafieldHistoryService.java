/*
 * Contract for saving datafield history rows and choosing an unused column name, both within the
 * Hibernate session the caller supplies.
 */
package com.valdador.pwfl.workflowData.service;

import com.valdador.pwfl.workflowData.domain.DatafieldHistory;

import org.hibernate.Session;

public interface WorkflowDatafieldHistoryService {

    void save(DatafieldHistory entity, Session session);

    String generateRandomColumnName(String tableName, Session session);

}

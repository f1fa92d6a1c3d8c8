/*
 * Spring repository bean named processDocumentClassDao that handles ProcessDocumentClass
 * persistence with a Long key only through the inherited HibernateEditableDao operations, adding
 * no queries.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessDocumentClassDao;

import org.springframework.stereotype.Repository;

@Repository("processDocumentClassDao")
public class ProcessDocumentClassDaoImpl extends HibernateEditableDao<ProcessDocumentClass, Long> implements ProcessDocumentClassDao {

}

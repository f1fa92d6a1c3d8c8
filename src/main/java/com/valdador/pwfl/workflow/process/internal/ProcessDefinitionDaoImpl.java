/*
 * Spring repository bean named processDefinitionDao for ProcessDefinition entities keyed by Long.
 * It relies on inherited HibernateBaseDao behavior, and its constructor only calls super.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.support.HibernateBaseDao;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessDefinitionDao;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Repository;

@Repository("processDefinitionDao")
public class ProcessDefinitionDaoImpl extends HibernateBaseDao<ProcessDefinition, Long>
		implements ProcessDefinitionDao {

	private static Logger log = Logger.getLogger(ProcessDefinitionDaoImpl.class);

	public ProcessDefinitionDaoImpl() {
		super();
	}

}

/*
 * Data access for ProcessDefinition rows keyed by their Long object id, on the BaseDao contract.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.BaseDao;


public interface ProcessDefinitionDao extends BaseDao<ProcessDefinition, Long> {

}

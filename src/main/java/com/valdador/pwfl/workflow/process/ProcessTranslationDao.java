/*
 * Data access for per-language process name and description rows, on the BaseDao contract.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.BaseDao;


public interface ProcessTranslationDao extends BaseDao<ProcessTranslationTable, Long> {

}

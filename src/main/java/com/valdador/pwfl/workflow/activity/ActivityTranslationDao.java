/*
 * Data access for ActivityTranslationTable rows through the shared BaseDao contract.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.support.BaseDao;


public interface ActivityTranslationDao extends BaseDao<ActivityTranslationTable, Long> {

}

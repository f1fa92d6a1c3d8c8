/*
 * Persistence access for SystemParameter entities keyed by Long ids.
 */
package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.support.EditableDao;

public interface SystemParamterDao extends EditableDao<SystemParameter, Long> {

}

/*
 * Data access contract for PlusProxyApplication entities keyed by string id.
 */
package com.valdador.pwfl.administration.application.plusproxy;

import com.valdador.pwfl.support.EditableDao;

interface PlusProxyApplicationDao extends EditableDao<PlusProxyApplication, String> {
}

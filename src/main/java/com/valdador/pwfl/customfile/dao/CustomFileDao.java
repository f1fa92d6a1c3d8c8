/*
 * Declares the editable data-access contract for CustomFileEntity records keyed by Long ids.
 */
package com.valdador.pwfl.customfile.dao;

import com.valdador.pwfl.support.EditableDao;

public interface CustomFileDao extends EditableDao<CustomFileEntity, Long> {
}

/*
 * Editable persistence access for Position entities keyed by Long ids.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.EditableDao;

public interface PositionDao extends EditableDao<Position, Long> {

}

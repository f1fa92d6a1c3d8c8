/*
 * Editable persistence for Substitution entities keyed by Long ids.
 */
package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.support.EditableDao;

public interface SubstitutionDao extends EditableDao<Substitution, Long> {

}

/*
 * Operations on distinctions: reading, creating, updating and deleting them by row id, plus
 * replacing or clearing every distinction of one view.
 */
package com.valdador.pwfl.distinction;

import com.valdador.pwfl.distinction.domain.Distinction;

import java.util.List;

public interface VariableDistinguishService {
    List<VariableDistinguishTable> getVariableDistinguishTablesForView(final long viewId);

    List<VariableDistinguishTable> getDistinctions();

    VariableDistinguishTable getVariableDistinguish(final long id);

    void deleteVariableDistinguish(final long id);

    long saveDistinction(final Distinction distinction);

    /**
     * The id names the existing row to change.
     */
    void updateDistinction(final Distinction distinction, final long id);

    /**
     * The implementation deletes the view's current rows before saving the given distinctions.
     */
    void replaceDistinctionsForView(long viewId, List<Distinction> distinctions);

    void deleteAllVariableDistinguishForView(long viewId);
}

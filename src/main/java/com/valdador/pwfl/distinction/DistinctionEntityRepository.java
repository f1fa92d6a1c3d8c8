/*
 * Storage operations for distinction rows, one row at a time, in bulk, or for one view.
 */
package com.valdador.pwfl.distinction;

import java.util.List;

public interface DistinctionEntityRepository {
    List<VariableDistinguishTable> getVariableDistinguishTablesForView(Long viewId);

    /**
     * The implementation in this package throws DistinctionNotFoundException instead of returning
     * null.
     */
    VariableDistinguishTable get(Long id);

    List<VariableDistinguishTable> getAll();

    Long save(VariableDistinguishTable distinguishTable);

    void delete(VariableDistinguishTable variableDistinguishTable);

    void update(VariableDistinguishTable distinguishTable);
}

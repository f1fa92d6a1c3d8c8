/*
 * Defines the data-access contract for distinction rows: the inherited editable operations plus a
 * lookup of all rows that belong to one view.
 */
package com.valdador.pwfl.view.dao.variableDistinguishTable;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.view.distinction.VariableDistinguishTable;

import java.util.List;

public interface VariableDistinguishTableDao extends EditableDao<VariableDistinguishTable, Long> {

	List<VariableDistinguishTable> getVariableDistinguishTablesForView(Long id);

}

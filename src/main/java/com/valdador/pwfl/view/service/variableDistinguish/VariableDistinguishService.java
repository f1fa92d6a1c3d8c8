/*
 * Service contract for distinctions: lookup by view, single-row create, read, update and delete,
 * and bulk delete or replace of a view's distinctions.
 */
package com.valdador.pwfl.view.service.variableDistinguish;

import com.valdador.pwfl.view.distinction.VariableDistinguishTable;

import java.util.List;

public interface VariableDistinguishService {

	List<VariableDistinguishTable> getVariableDistinguishTablesForView(Long id);

	List<VariableDistinguishTable> getDistinctions();

	VariableDistinguishTable getVariableDistinguish(Long id);

	void deleteVariableDistinguish(Long id);

	long saveDistinction(VariableDistinguishTable distinction);

	void updateDistinction(VariableDistinguishTable distinction);

	/**
	 * Removes the view's current distinctions and stores the given ones in their place.
	 */
	void replaceDistinctionsForView(Long viewId, List<VariableDistinguishTable> distinctions);

	void deleteAllVariableDistinguishForView(Long id);

}

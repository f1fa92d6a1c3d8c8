/*
 * Finds or adds the single extra variable, named by DOCUMENT_COLUMN_VAR_NAME, that holds a search
 * result's DocumentsColumn.
 */
package com.valdador.pwfl.features.documents;

import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

public class DocumentsColumnResolver {
	
	private static Optional<AdvanceVariable> findExistingVariable(Collection<AdvanceSearchResult.AdvanceVariable> variables) {
		// If several variables share the name, the first one found is used.
		return variables.stream().filter(variable -> variable.getName().equals(DocumentsColumn.DOCUMENT_COLUMN_VAR_NAME)).findFirst();
	}

	private static AdvanceSearchResult.AdvanceVariable createEmptyVariable(AdvanceSearchResult result) {
		AdvanceSearchResult.AdvanceVariable searchVariable = new AdvanceSearchResult.AdvanceVariable(DocumentsColumn.DOCUMENT_COLUMN_VAR_NAME, "");
		// A fresh variable starts with an empty DocumentsColumn so callers can cast its parameter
		// and fill it.
		searchVariable.setParameter(new DocumentsColumn());
		return searchVariable;
	}
	
	public static AdvanceSearchResult.AdvanceVariable createVariableIfNotExists(AdvanceSearchResult result, String position) {
		ArrayList<AdvanceVariable> allVariables = result.getAlVariables();
		Optional<AdvanceVariable> optionalVariable = findExistingVariable(allVariables);
		AdvanceVariable variable = null;
		
		// The position is reset on both paths, so repeated calls move the existing variable
		// instead of adding a second one; a new variable is appended to the list getAlVariables
		// returns.
		if (optionalVariable.isPresent()) {
			variable = optionalVariable.get();
			variable.setPosition(position);
		} else {		
			variable = createEmptyVariable(result);
			variable.setPosition(position);
			allVariables.add(variable);
		}
		return variable;
	}
}

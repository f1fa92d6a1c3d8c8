/*
 * Carries a list of variable criteria, a process definition id and a one-row display flag for a
 * process variable search. clone() copies the list element by element so the copy can be edited on
 * its own.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@EqualsAndHashCode
@ToString
@Getter
@AllArgsConstructor
public class ProcessVariablesSearchModelDto implements Serializable, Cloneable{
    
    private List<VariableSearchModelDto> variables;
    @Setter
    private String processDefinitionId;
    @Setter
    private boolean showResultsInOneRow;
    
    public ProcessVariablesSearchModelDto() {
        this.variables = new ArrayList<>();
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes by the caller show through.
     */
    public void setVariables(List<VariableSearchModelDto> variables) {
        this.variables = variables;
    }
    
    @Override
    protected ProcessVariablesSearchModelDto clone() throws CloneNotSupportedException {
    	ProcessVariablesSearchModelDto cloned = (ProcessVariablesSearchModelDto) super.clone();
    	List<VariableSearchModelDto> clonedVariables = new ArrayList<VariableSearchModelDto>();
    	// VariableSearchModelDto.clone() throws a checked exception that the lambda cannot pass
    	// on, so it is wrapped in an unchecked IllegalStateException.
    	variables.forEach(variable -> {
    		try {
				clonedVariables.add(variable.clone());
			} catch (CloneNotSupportedException e) {
				throw new IllegalStateException("Variable search model could not be cloned", e);
			}
    	});
    	cloned.setVariables(clonedVariables);
    	return cloned;
	}
}

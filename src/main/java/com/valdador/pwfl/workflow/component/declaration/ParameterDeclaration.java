/*
 * Contract for a parameter declaration that takes ParameterValue entries and reports whether it
 * holds an array.
 */
package com.valdador.pwfl.workflow.component.declaration;

public interface ParameterDeclaration {
	
	public boolean isArray();
	
	public void addValue(ParameterValue value);
	
	public <T> T getValue();

}

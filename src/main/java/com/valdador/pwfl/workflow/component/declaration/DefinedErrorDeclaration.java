/*
 * Wraps the parameter declaration that supplies an error's text; empty() builds one holding an
 * empty string of the STRING type.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.valdador.pwfl.core.type.Types;

public class DefinedErrorDeclaration {
	
	/**
	 * Assigned only in the constructor and with no setter, so the declaration chosen there stays
	 * for the object's life.
	 */
	private ParameterDeclaration errorDeclaration;
	
	public DefinedErrorDeclaration(ParameterDeclaration errorDeclaration){
		this.errorDeclaration = errorDeclaration;
	}
	
	public static DefinedErrorDeclaration empty(){
		final ParameterValue emptyValue = new ParameterValue(Types.STRING, "");
		final ParameterDeclaration errorDeclaration = new SingleParameterDeclaration(emptyValue);
		return new DefinedErrorDeclaration(errorDeclaration);
	}
	
	public ParameterDeclaration getErrorDeclaration(){
		return errorDeclaration;
	}
}

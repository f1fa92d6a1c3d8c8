/*
 * Pairs the parameter declarations for a confirmation's title and message, both fixed at
 * construction; empty() supplies a pair whose values are empty STRING values.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.valdador.pwfl.core.type.Types;

public class DefinedConfirmationDeclaration {

	private final ParameterDeclaration titleDeclaration;
	private final ParameterDeclaration messageDeclaration;

	public DefinedConfirmationDeclaration(ParameterDeclaration titleDeclaration, ParameterDeclaration messageDeclaration){
		this.titleDeclaration = titleDeclaration;
		this.messageDeclaration = messageDeclaration;
	}

	public static DefinedConfirmationDeclaration empty(){
		// The same empty-string ParameterValue object is passed to both declarations rather than
		// two separate ones.
		final ParameterValue emptyValue = new ParameterValue(Types.STRING, "");
		final ParameterDeclaration titleDeclaration = new SingleParameterDeclaration(emptyValue);
		final ParameterDeclaration messageDeclaration = new SingleParameterDeclaration(emptyValue);
		return new DefinedConfirmationDeclaration(titleDeclaration, messageDeclaration);
	}

	public ParameterDeclaration getTitleDeclaration() {
		return this.titleDeclaration;
	}
	public ParameterDeclaration getMessageDeclaration() {
		return this.messageDeclaration;
	}
}

/*
 * Turns a JSON tree node into a ParameterDeclaration by handing it straight to the inherited
 * buildParameter.
 */
package com.valdador.pwfl.workflow.component.declaration;

import com.fasterxml.jackson.databind.JsonNode;

public class ParameterParser extends ComponentParser<ParameterDeclaration>{

	@Override
	public ParameterDeclaration deserialize(JsonNode node) {
		return buildParameter(node);
	}
}

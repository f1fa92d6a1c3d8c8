/*
 * Turns a map of parameter declarations into bytes and reads such bytes back.
 */
package com.valdador.pwfl.workflow.component.declaration;

import java.util.Map;

public interface ParameterDeclarationReader {

	Map<String, ParameterDeclaration> deserialize(byte[] parameters);

	byte[] serializeAsBytes(Map<String, ParameterDeclaration> parameters);
}

/*
 * Lists four extended variable kinds; the constants carry no data.
 */
package com.valdador.pwfl.workflow.variable.type;

public enum ExtendedVariableType {
	NORMAL, USERNAME, PASSWORD, LINK;
}

/*
 * A function call given by name, with its arguments held in a map keyed by string.
 */
package com.valdador.pwfl.workflow.editor.map;

import java.util.Map;

record FunctionCall(String functionName, Map<String, FunctionCallArgument> arguments) {

}

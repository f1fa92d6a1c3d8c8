/*
 * One function-call argument: its tool parameter type and its value held as a string.
 */
package com.valdador.pwfl.workflow.editor.map;

import com.valdador.pwfl.prompting.api.tool.LlmToolParameterType;

record FunctionCallArgument(LlmToolParameterType.Type type, String value) {

}

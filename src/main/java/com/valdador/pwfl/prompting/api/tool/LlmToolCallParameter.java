/*
 * One argument of a tool call, with its value kept as text.
 */
package com.valdador.pwfl.prompting.api.tool;

public record LlmToolCallParameter(String name, LlmToolParameterType type, String value) {

}

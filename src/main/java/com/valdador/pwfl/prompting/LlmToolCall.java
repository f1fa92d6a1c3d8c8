package com.valdador.pwfl.prompting;

/**
 * Function call asked for by the model; the arguments are the JSON text it sent, the id ties the
 * later function output back to this call.
 */
public record LlmToolCall(String id, String name, String arguments) {
}

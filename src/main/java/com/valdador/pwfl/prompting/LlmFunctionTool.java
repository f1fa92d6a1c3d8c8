package com.valdador.pwfl.prompting;

/**
 * Function offered to the model; parametersJson is the JSON schema of its arguments (blank for none).
 */
public record LlmFunctionTool(String name, String description, String parametersJson) {
}

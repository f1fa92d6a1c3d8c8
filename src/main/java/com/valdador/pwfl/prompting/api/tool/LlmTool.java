/*
 * Describes a tool the model may call: its name, purpose and parameters.
 */
package com.valdador.pwfl.prompting.api.tool;

import java.util.List;

public record LlmTool(String name, String description, List<LlmToolParameter> parameters) {
}

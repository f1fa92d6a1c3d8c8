/*
 * Declares one tool parameter, and the three-argument constructor marks it required.
 */
package com.valdador.pwfl.prompting.api.tool;

public record LlmToolParameter(String name, LlmToolParameterType type, String description, boolean required) {
    
    public LlmToolParameter(String name, LlmToolParameterType type, String description) {
        this(name, type, description, true);
    }
    
}

/*
 * Request-side copy of a tool parameter; the three-argument constructor defaults required to true,
 * and the serializer lists the required ones.
 */
package com.valdador.pwfl.prompting.azure;

import com.valdador.pwfl.prompting.api.tool.LlmToolParameterType;

record AzureLlmFunctionParameter(String name, LlmToolParameterType type, String description, boolean required) {

    AzureLlmFunctionParameter(String name, LlmToolParameterType type, String description) {
        this(name, type, description, true);
    }

}

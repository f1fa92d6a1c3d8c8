/*
 * Tool definition for the request, where AzureLlmFunctionSerializer rather than the record fields
 * shapes its JSON.
 */
package com.valdador.pwfl.prompting.azure;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

@JsonSerialize(using = AzureLlmFunctionSerializer.class)
record AzureLlmFunction(String name, String description, List<AzureLlmFunctionParameter> parameters) {
}

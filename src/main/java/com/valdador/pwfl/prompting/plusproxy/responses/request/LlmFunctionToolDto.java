package com.valdador.pwfl.prompting.plusproxy.responses.request;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Builder;
import lombok.Getter;

/**
 * Function tool of the responses API: {"type": "function", "name", "description", "parameters"}.
 */
@Getter
@Builder
public class LlmFunctionToolDto {

    private final String type;
    private final String name;
    private final String description;
    private final JsonNode parameters;

}

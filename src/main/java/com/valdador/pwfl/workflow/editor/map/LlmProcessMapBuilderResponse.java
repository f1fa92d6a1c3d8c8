package com.valdador.pwfl.workflow.editor.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Unknown fields such as "reasoning" are ignored; only the call plan array under
 * "function_call_plan" is kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
record LlmProcessMapBuilderResponse(
        @JsonProperty("function_call_plan") List<FunctionCall> functionCalls) {
}

package com.valdador.pwfl.prompting.plusproxy.responses.request;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * Body of a responses API call. The input is either the user's text or the list of input items of a
 * conversation; unset fields are left out of the request.
 */
@Getter
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LlmRequestDto {

    private final String instructions;
    private final Object input;
    private final Boolean stream;
    private final List<LlmFunctionToolDto> tools;
    @JsonProperty("tool_choice")
    private final String toolChoice;
    @JsonProperty("parallel_tool_calls")
    private final Boolean parallelToolCalls;

}

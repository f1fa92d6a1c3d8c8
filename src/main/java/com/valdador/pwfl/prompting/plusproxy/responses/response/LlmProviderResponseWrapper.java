/*
 * Converts a provider's raw response, whose output is a list of JSON-like maps, into an
 * LlmChatResponse. The raw output is round-tripped through the given ObjectMapper into typed
 * output items, and the status must be "completed". The text parts and tool calls of those items
 * are then gathered, and the raw output is kept alongside them.
 */
package com.valdador.pwfl.prompting.plusproxy.responses.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.prompting.LlmChatResponse;
import com.valdador.pwfl.prompting.api.LlmException;
import com.valdador.pwfl.prompting.LlmToolCall;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;

/**
 * Unknown JSON fields are ignored, so extra provider fields do not fail deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class LlmProviderResponseWrapper {
  
  private String id;
  private String status;
  private List<Map<String, Object>> output;
  
  public LlmChatResponse toLlmChatResponse(ObjectMapper objectMapper) {    
    List<LlmOutputItem> llmOutputItems;
    try {
      // Serializing the maps and reading them back lets Jackson build typed LlmOutputItem objects
      // from untyped data; a mapping failure surfaces as an unchecked RuntimeException.
      String outputString = objectMapper.writeValueAsString(this.output);
      llmOutputItems = objectMapper.readValue(outputString, new TypeReference<>() {});
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
    // The status is checked only after conversion, so a conversion failure is reported before a
    // non-completed status.
    assertCompleted();    
    return new LlmChatResponse(
        extractOutputText(llmOutputItems),
        extractToolCalls(llmOutputItems),
        this.output);
  }
  
  private String extractOutputText(List<LlmOutputItem> llmOutputItems) {
    // Text from all items that carry text is joined with no separator, giving an empty string when
    // none do.
    return llmOutputItems.stream()
        .map(LlmOutputItem::extractText)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(Collectors.joining());
  }
  
  private List<LlmToolCall> extractToolCalls(List<LlmOutputItem> llmOutputItems) {
    return llmOutputItems.stream()
        .map(LlmOutputItem::extractToolCall)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .toList();
  }
  
  private void assertCompleted() {
    if (!"completed".equals(this.status)) {
      throw new LlmException("Response not completed, status: " + this.status);
    }
  }

}

/*
 * Sends a single-turn chat to an Azure OpenAI deployment over REST and returns the reply text with
 * any tool calls. The three shorter chat overloads funnel into the four-argument one, filling the
 * system message from the injected instruction provider and the tools with an empty list. That
 * method builds the prompt and adds the JSON and api-key headers. It then posts to a URL built
 * from the config and maps the first choice back through the shared AzureLlmToolMapper.
 */
package com.valdador.pwfl.prompting.azure;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valdador.pwfl.prompting.api.LlmInstructionProvider;
import com.valdador.pwfl.prompting.api.LlmResponse;
import com.valdador.pwfl.prompting.api.LlmService;
import com.valdador.pwfl.prompting.api.MessageType;
import com.valdador.pwfl.prompting.api.tool.LlmTool;
import com.valdador.pwfl.prompting.api.tool.LlmToolCall;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * Implementation for MS AI Foundry LLM
 */
@Slf4j
class AzureOpenAiLlmService implements LlmService {

    private static final String CHAT_URL_PATTERN = "%s/openai/deployments/%s/chat/completions?api-version=%s";

    private final LlmInstructionProvider llmInstructionProvider;
    private final AzureOpenAiConfig config;
    private final RestTemplate restTemplate;
    private final AzureLlmToolMapper toolMapper = new AzureLlmToolMapper();

    AzureOpenAiLlmService(LlmInstructionProvider llmInstructionProvider, AzureOpenAiConfig config, RestTemplate restTemplate) {
        this.llmInstructionProvider = llmInstructionProvider;
        this.config = config;
        this.restTemplate = restTemplate;
    }

    @Override
    public LlmResponse chat(String userMessage) {
        // The provider is asked on every call, so a provider returning changing text takes effect
        // without rebuilding the service.
        return chat(llmInstructionProvider.getInstruction(), userMessage);
    }

    @Override
    public LlmResponse chat(String userMessage, List<LlmTool> tools) {
        return chat(llmInstructionProvider.getInstruction(), userMessage, tools);
    }
    
    @Override
    public LlmResponse chat(String systemMessage, String userMessage) {
        return chat(systemMessage, userMessage, List.of());
    }
    
    @Override
    public LlmResponse chat(String systemMessage, String userMessage, List<LlmTool> tools) {
        AzureLlmPrompt prompt = buildPrompt(systemMessage, userMessage, tools);
        HttpEntity<AzureLlmPrompt> request = new HttpEntity<>(prompt, httpHeaders());
        // Any failure inside is rethrown as AzureLlmException with the original as cause,
        // including HTTP errors, an empty choices list and unparseable tool arguments.
        try {
            logUserMessage(userMessage);
            AzureLlmResponse response = restTemplate.postForObject(url(), request, AzureLlmResponse.class);
            String content = getContent(response);
            List<LlmToolCall> toolCalls = getToolCalls(response);
            logLlmResponse(content, toolCalls);
            return new LlmResponse(content, toolCalls);
        } catch (Exception e) {
            throw new AzureLlmException("Failed to process LLM prompt", e);
        }
    }
    
    private AzureLlmPrompt buildPrompt(String systemMessage, String userMessage, List<LlmTool> tools) {
        // Only a system message and a user message are sent, and no earlier turns are carried
        // between calls.
        List<AzureLlmMessage> messages = List.of(
                new AzureLlmMessage(MessageType.SYSTEM, systemMessage),
                new AzureLlmMessage(MessageType.USER, userMessage));
        List<AzureLlmFunction> functions = tools.stream().map(toolMapper::toFunction).toList();
        return new AzureLlmPrompt(messages, functions);
    }

    private HttpHeaders httpHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("api-key", config.apiKey());
        return headers;
    }

    private String url() {
        // Example: endpoint E with the GPT_4O_MINI model gives
        // E/openai/deployments/gpt-4o-mini/chat/completions?api-version= followed by the version
        // value.
        return CHAT_URL_PATTERN.formatted(config.endpoint(), config.model().getId(), config.version().getValue());
    }

    /**
     * Reads only the first choice, and any further choices are ignored.
     */
    private String getContent(AzureLlmResponse response) {
        return response.getChoices().get(0).getMessage().getContent();
    }

    /**
     * A message without tool calls yields an empty list rather than null. Each call's arguments
     * are parsed in response order, and one bad argument string aborts the whole response.
     */
    private List<LlmToolCall> getToolCalls(AzureLlmResponse response) throws JsonProcessingException {
        List<LlmToolCall> llmToolCalls = new LinkedList<>();
        List<AzureLlmResponse.ToolCall> toolCalls = Optional.ofNullable(response.getChoices().get(0).getMessage().getToolCalls())
                .orElse(Collections.emptyList());
        for (AzureLlmResponse.ToolCall toolCall : toolCalls) {
            llmToolCalls.add(toolMapper.toLlmToolCall(toolCall));
        }
        return llmToolCalls;
    }
    
    private void logUserMessage(String userMessage) {
        log.debug("User message: {}", userMessage);
    }
    
    /**
     * Each tool call is logged on its own line using LlmToolCall's toString, and only when at
     * least one exists.
     */
    private void logLlmResponse(String content, List<LlmToolCall> toolCalls) {
        log.debug("LLM response: {}", content);
        if (toolCalls != null && !toolCalls.isEmpty()) {
            String formattedToolCalls = toolCalls.stream()
                    .map(Record::toString)
                    .collect(Collectors.joining("\n"));
            log.debug("LLM tool calls: {}", formattedToolCalls);
        }
    }

}

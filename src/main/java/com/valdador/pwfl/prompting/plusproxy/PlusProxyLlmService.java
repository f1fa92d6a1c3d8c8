/*
 * Sends prompts to an LLM gateway over HTTP and returns the model's reply as plain text, JSON text
 * or a tool-aware response. Plain chat and tool chat build a Responses-style request, while the
 * two JSON variants build a chat-completion request with a response format. Both paths read the
 * default gateway configuration on every call, post with the subscription key header and retry
 * gateway-type failures. Client errors, internal server errors and other failures become LLM
 * exceptions without a retry. The RestTemplate and ObjectMapper are shared by all calls.
 */
package com.valdador.pwfl.prompting.plusproxy;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationDto;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationNotFoundException;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationService;
import com.valdador.pwfl.prompting.ConnectionLlmException;
import com.valdador.pwfl.prompting.InvalidDataLlmException;
import com.valdador.pwfl.prompting.LlmChatResponse;
import com.valdador.pwfl.prompting.api.LlmException;
import com.valdador.pwfl.prompting.LlmFunctionTool;
import com.valdador.pwfl.prompting.LlmService;
import com.valdador.pwfl.prompting.ToolChatMessage;
import com.valdador.pwfl.prompting.plusproxy.chatcompletion.request.ChatCompletionRequestDto;
import com.valdador.pwfl.prompting.plusproxy.chatcompletion.request.ResponseFormat;
import com.valdador.pwfl.prompting.plusproxy.chatcompletion.response.ChatCompletionResponse;
import com.valdador.pwfl.prompting.plusproxy.responses.request.LlmFunctionToolDto;
import com.valdador.pwfl.prompting.plusproxy.responses.request.LlmRequestDto;
import com.valdador.pwfl.prompting.plusproxy.responses.response.LlmProviderResponseWrapper;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.glowroot.agent.api.Instrumentation;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Lombok's all-args constructor skips the initialized final restTemplate, so the application
 * service is the only constructor argument.
 */
@Service("llmService")
@Provides(LlmService.class)
@Slf4j
@AllArgsConstructor
class PlusProxyLlmService implements LlmService {

    /**
     * Used when the configured gateway URL is blank. The two constants select the Responses
     * endpoint and the chat-completion endpoint.
     */
    private static final String DEFAULT_PLUS_PROXY_RESPONSES_API_PROMPT_URL = "https://llm-gateway.example/proxy/ai/v1/openai/responses";
    private static final String DEFAULT_PLUS_PROXY_COMPLETION_API_PROMPT_URL = "https://llm-gateway.example/proxy/ai/v1/chat/completions";
    /**
     * Total number of tries for 502, 503 and 504 responses, counting the first one.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Shared for tool parameter parsing and response conversion; a configured ObjectMapper can be
     * shared across threads.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final PlusProxyApplicationService plusProxyApplicationService;
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * Only the text content of the converted response is returned.
     */
    public String chat(String systemMessage, String userMessage) {
        LlmRequestDto prompt = LlmRequestDto.builder()
                .instructions(systemMessage)
                .input(userMessage)
                .stream(false)
                .build();
        LlmProviderResponseWrapper response = executeResponseApiRequest(prompt);
        return response.toLlmChatResponse(OBJECT_MAPPER).content();
    }

    /**
     * Uses the chat-completion endpoint with the JSON_OBJECT format and returns the first choice's
     * message content as unparsed text.
     */
    public String chatForJson(String systemMessage, String userMessage) {
        ChatCompletionRequestDto prompt = ChatCompletionRequestDto.builder()
                .systemMessage(systemMessage)
                .userMessage(userMessage)
                .responseFormat(ResponseFormat.JSON_OBJECT)
                .build();
        return executeRequest(prompt);
    }

    /**
     * Works like chatForJson but passes the caller's schema text with the JSON_SCHEMA format. The
     * schema is not checked here.
     */
    public String chatForJsonSchema(String systemMessage, String userMessage, String jsonSchema) {
        ChatCompletionRequestDto prompt = ChatCompletionRequestDto.builder()
                .systemMessage(systemMessage)
                .userMessage(userMessage)
                .responseFormat(ResponseFormat.JSON_SCHEMA)
                .jsonSchema(jsonSchema)
                .build();
        return executeRequest(prompt);
    }

    /**
     * Sends the whole conversation history as input with parallel tool calls turned off.
     * toolChoice must be non-null because its value is read.
     */
    public LlmChatResponse chatWithTools(ToolChatMessage message) {
        LlmRequestDto prompt = LlmRequestDto.builder()
                .instructions(message.getSystemMessage())
                .input(message.getConversationHistory())
                .stream(false)
                .tools(toFunctionTools(message.getTools()))
                .toolChoice(message.getToolChoice().getValue())
                .parallelToolCalls(false)
                .build();
        LlmProviderResponseWrapper response = executeResponseApiRequest(prompt);
        return response.toLlmChatResponse(OBJECT_MAPPER);
    }

    @Instrumentation.TraceEntry(message = "Executing chat request",
            timer = "Executing chat request")
    private LlmProviderResponseWrapper executeResponseApiRequest(LlmRequestDto prompt) {
        // The system message is logged only at trace level and the user message at debug level.
        log.trace("System message: {}", prompt.getInstructions());
        log.debug("User message: {}", prompt.getInput());

        // The configuration is fetched for each request, so changes to the default application
        // apply to the next call. A missing default raises PlusProxyApplicationNotFoundException.
        PlusProxyApplicationDto configuration = getConfiguration();
        LlmProviderResponseWrapper response = postWithRetry(
                gerResponsesApiUrl(configuration.url()),
                configuration.apiKey(),
                prompt,
                LlmProviderResponseWrapper.class);
        // A null output list is logged as 0 items.
        log.debug("Received output items: {}", response.getOutput() != null ? response.getOutput().size() : 0);
        return response;
    }

    @Instrumentation.TraceEntry(message = "Executing chat request",
            timer = "Executing chat request")
    private String executeRequest(ChatCompletionRequestDto prompt) {
        log.trace("System message: {}", prompt.getSystemMessage());
        log.debug("User message: {}", prompt.getUserMessage());

        PlusProxyApplicationDto configuration = getConfiguration();
        ChatCompletionResponse response = postWithRetry(
                gerCompletionApiUrl(configuration.url()),
                configuration.apiKey(),
                prompt,
                ChatCompletionResponse.class);
        // Only the first choice is read.
        String messageContent = response.getChoices()
                .get(0)
                .getMessage()
                .getContent();
        log.debug("Received message: {}", messageContent);
        return messageContent;
    }

    /**
     * The request entity, headers included, is built once and reused on each attempt. With
     * MAX_ATTEMPTS 3, a 503 on attempts 1 and 2 logs a warning and loops, and a 503 on attempt 3
     * throws ConnectionLlmException.
     */
    private <B, T> T postWithRetry(String url, String apiKey, B body, Class<T> responseType) {
        HttpEntity<B> request = new HttpEntity<>(body, httpHeaders(apiKey));

        for(int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {

            try {
                T response = restTemplate.postForObject(url, request, responseType);
                // An empty body is not retried, and the exception ends the call.
                if(response == null) {
                    throw new LlmException("LLM response body is empty");
                }
                return response;
            } catch (HttpServerErrorException.BadGateway | HttpServerErrorException.ServiceUnavailable | HttpServerErrorException.GatewayTimeout e) {
                handleRetryableServerError(e, attempt);
            } catch (HttpClientErrorException e) {
                throw new InvalidDataLlmException("Failed to process LLM prompt due to 4xx http code (content flagged?)", e);
            } catch (HttpServerErrorException.InternalServerError e) {
                throw new InvalidDataLlmException("Failed to process LLM prompt due to 500 http code (invalid data?)", e);
            } catch (Exception e) {
                throw new LlmException("Failed to process LLM prompt", e);
            }
        }
        throw new LlmException("Failed to process LLM prompt"); // unreachable (just to avoid compile error)
    }

    private void handleRetryableServerError(HttpServerErrorException e, int attempt) {
        String httpStatusText = e.getStatusCode().value() + " " + e.getStatusCode();

        // The last attempt turns the failure into ConnectionLlmException carrying the status text,
        // while earlier attempts only log.
        if(attempt == MAX_ATTEMPTS) {
            log.warn("Exceeded maximum attempt no. {} to process LLM prompt due to {}", attempt, httpStatusText, e);
            throw new ConnectionLlmException(String.format("Failed to process LLM prompt due to %s", httpStatusText), e);
        } else {
            log.warn("Failed to process LLM prompt due to {} on attempt no. {}", httpStatusText, attempt, e);
        }
    }

    private PlusProxyApplicationDto getConfiguration() {
        // Only the default configuration is ever used.
        return plusProxyApplicationService.findDefaultConfiguration()
                .orElseThrow(() -> new PlusProxyApplicationNotFoundException("default"));
    }

    private List<LlmFunctionToolDto> toFunctionTools(List<LlmFunctionTool> tools) {
        // Null and empty tool lists both become an empty list in the request.
        if (tools == null || tools.isEmpty()) {
            return Collections.emptyList();
        }
        return tools.stream()
                .map(this::toFunctionTool)
                .toList();
    }

    /**
     * Each tool is sent with the type function.
     */
    private LlmFunctionToolDto toFunctionTool(LlmFunctionTool tool) {
        return LlmFunctionToolDto.builder()
                .type("function")
                .name(tool.name())
                .description(tool.description())
                .parameters(parseParameters(tool.parametersJson()))
                .build();
    }

    private JsonNode parseParameters(String parametersJson) {
        // A blank parameter schema becomes an object schema with no properties, no required fields
        // and additionalProperties false, so the tool takes no arguments.
        if (StringUtils.isBlank(parametersJson)) {
            ObjectNode emptyParameters = OBJECT_MAPPER.createObjectNode();
            emptyParameters.put("type", "object");
            emptyParameters.set("properties", OBJECT_MAPPER.createObjectNode());
            emptyParameters.set("required", OBJECT_MAPPER.createArrayNode());
            emptyParameters.put("additionalProperties", false);
            return emptyParameters;
        }
        try {
            // Non-blank text must be valid JSON. It is passed on as a tree and is not validated as
            // a schema.
            return OBJECT_MAPPER.readTree(parametersJson);
        } catch (JsonProcessingException e) {
            throw new InvalidDataLlmException("Invalid tool parameters JSON schema", e);
        }
    }

    private HttpHeaders httpHeaders(String apiKey) {
        var headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The gateway is authenticated with the Ocp-Apim-Subscription-Key header, not an
        // Authorization header.
        headers.set("Ocp-Apim-Subscription-Key", apiKey);
        return headers;
    }

    private String gerResponsesApiUrl(String url) {
        return resolveUrl(url, DEFAULT_PLUS_PROXY_RESPONSES_API_PROMPT_URL);
    }

    private String gerCompletionApiUrl(String url) {
        return resolveUrl(url, DEFAULT_PLUS_PROXY_COMPLETION_API_PROMPT_URL);
    }

    /**
     * A blank configured URL, whether empty or only spaces, falls back to the given default. Any
     * other value is used as is, with no path appended.
     */
    private String resolveUrl(String url, String defaultUrl) {
        return StringUtils.isNotBlank(url) ? url : defaultUrl;
    }
}

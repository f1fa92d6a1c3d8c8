package com.valdador.pwfl.prompting.plusproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.valdador.pwfl.administration.application.plusproxy.EditPlusProxyApplicationDto;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationDto;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationService;
import com.valdador.pwfl.prompting.InvalidDataLlmException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The LLM proxy client against a local HTTP server standing for the proxy: the request bodies of
 * the responses and chat completions calls, the answer text taken from the reply, and a refused
 * request (4xx) reported as invalid data.
 */
class PlusProxyLlmServiceTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static HttpServer server;
    private static String baseUrl;
    private static String path;
    private static JsonNode lastRequest;
    private static String lastApiKey;

    private final PlusProxyLlmService service = new PlusProxyLlmService(new DefaultApplication());

    @BeforeAll
    static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // responses API: echoes the input back as the output text
        server.createContext("/responses", exchange -> {
            lastRequest = MAPPER.readTree(exchange.getRequestBody());
            lastApiKey = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
            String text = lastRequest.get("instructions").asText() + " / " + lastRequest.get("input").asText();
            reply(exchange, 200, MAPPER.writeValueAsString(MAPPER.createObjectNode()
                    .put("id", "resp-1")
                    .put("status", "completed")
                    .set("output", MAPPER.createArrayNode().add(MAPPER.createObjectNode()
                            .put("type", "message")
                            .set("content", MAPPER.createArrayNode().add(MAPPER.createObjectNode()
                                    .put("type", "output_text")
                                    .put("text", text)))))));
        });
        // chat completions: answers with the response format it was asked for
        server.createContext("/completions", exchange -> {
            lastRequest = MAPPER.readTree(exchange.getRequestBody());
            String content = "{\"format\":\"" + lastRequest.get("responseFormat").asText() + "\"}";
            reply(exchange, 200, MAPPER.writeValueAsString(MAPPER.createObjectNode()
                    .set("choices", MAPPER.createArrayNode().add(MAPPER.createObjectNode()
                            .set("message", MAPPER.createObjectNode().put("role", "assistant").put("content", content))))));
        });
        server.createContext("/refusing", exchange -> reply(exchange, 400, "{\"error\":\"content flagged\"}"));
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void chatSendsInstructionsAndInputAndReturnsOutputText() {
        path = "/responses";

        String answer = service.chat("Be brief", "Invoice process");

        assertEquals("Be brief / Invoice process", answer);
        assertEquals(false, lastRequest.get("stream").asBoolean());
        assertEquals("key-1", lastApiKey);
    }

    @Test
    void chatForJsonAsksForJsonObject() {
        path = "/completions";

        String answer = service.chatForJson("system", "user");

        assertEquals("{\"format\":\"json_object\"}", answer);
        assertEquals("system", lastRequest.get("systemMessage").asText());
        assertEquals("user", lastRequest.get("userMessage").asText());
    }

    @Test
    void refusedRequestIsInvalidData() {
        path = "/refusing";

        assertThrows(InvalidDataLlmException.class, () -> service.chatForJson("system", "user"));
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * The stored proxy configuration: one default application pointing at the local server.
     */
    private static class DefaultApplication implements PlusProxyApplicationService {

        @Override
        public Optional<PlusProxyApplicationDto> findDefaultConfiguration() {
            return Optional.of(new PlusProxyApplicationDto("default", "local", true, baseUrl + path, "key-1"));
        }

        @Override
        public List<PlusProxyApplicationDto> getAll() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Optional<PlusProxyApplicationDto> findById(String id) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PlusProxyApplicationDto create(PlusProxyApplicationDto application) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PlusProxyApplicationDto update(String id, EditPlusProxyApplicationDto application) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void delete(String id) {
            throw new UnsupportedOperationException();
        }
    }
}

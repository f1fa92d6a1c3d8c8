/*
 * Stand-in for Azure OpenAI chat completions, the calls of com.valdador.pwfl.prompting.azure.AzureOpenAiLlmService; no
 * language model exists here. A small HTTP server on localhost answering
 * POST /openai/deployments/{deployment}/chat/completions?api-version=... (header api-key) with
 * {"choices":[{"message":{"role":"assistant","content" | "tool_calls"}}]}, by a plain deterministic rule from the request:
 * - without tools: the content is a short text made of the words of the last user message (at most 30 words);
 * - with tools: one call of the tool whose name and description share the most words with the user message (the first
 *   on a tie), its arguments filled from that message by the parameter schema: string = the short text, enum = the
 *   value the message names (else the first), integer/number = the first number in the message (else its word count),
 *   boolean = true, array = the words (or numbers) of the message.
 * A request without the api-key header is refused with 401, one without api-version or messages with 400.
 * Start: java -cp <WEB-INF/classes>:<WEB-INF/lib/*> stub.azure.AzureOpenAiStandIn <port>; the program finds it through
 * the environment variables AZURE_OPENAI_ENDPOINT=http://localhost:<port> and AZURE_OPENAI_API_KEY.
 */
package stub.azure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AzureOpenAiStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final Pattern CHAT_PATH = Pattern.compile("/openai/deployments/([^/]+)/chat/completions");
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(?:\\.\\d+)?");
    private static final int SHORT_TEXT_WORDS = 30;

    private final AtomicLong sequence = new AtomicLong();

    private AzureOpenAiStandIn() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        HttpServer server = start(port);
        System.out.println("Azure OpenAI stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts the server on localhost; port 0 takes a free port (read it from getAddress()).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        AzureOpenAiStandIn standIn = new AzureOpenAiStandIn();
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Matcher path = CHAT_PATH.matcher(exchange.getRequestURI().getPath());
            String query = exchange.getRequestURI().getQuery();
            String apiKey = exchange.getRequestHeaders().getFirst("api-key");
            if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
                reply(exchange, 404, error("404", "Resource not found"));
            } else if (apiKey == null || apiKey.isBlank()) {
                // Any non-blank api-key gets past this check, whereas the real service answers 401
                // to a key it does not know. A request that carries only an Authorization bearer
                // token, which the real service also accepts, is refused here with 401.
                reply(exchange, 401, error("401", "Access denied due to invalid subscription key or wrong API endpoint."));
            } else if (query == null || !query.contains("api-version=")) {
                reply(exchange, 400, error("BadRequest", "api-version query parameter is required"));
            } else {
                JsonNode request = MAPPER.readTree(exchange.getRequestBody());
                String user = lastUserMessage(request);
                if (user == null) {
                    reply(exchange, 400, error("BadRequest", "messages with a user message are required"));
                } else {
                    // Only the last user message and the tools array are read. System and
                    // assistant messages, tool results, tool_choice, temperature and max_tokens
                    // are all ignored. chooseTool picks the first tool even when no word matches,
                    // so a request with any tools gets a tool call here, even one with tool_choice
                    // "none", which the real service honours.
                    reply(exchange, 200, completion(path.group(1), user, request.path("tools")));
                }
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, error("500", String.valueOf(e)));
        }
    }

    private static String lastUserMessage(JsonNode request) {
        String user = null;
        for (JsonNode message : request.path("messages")) {
            if ("user".equals(message.path("role").asText())) {
                user = message.path("content").asText("");
            }
        }
        return user;
    }

    private JsonNode completion(String deployment, String user, JsonNode tools) throws IOException {
        List<String> words = words(user);
        ObjectNode message = NODES.objectNode().put("role", "assistant");
        JsonNode tool = chooseTool(tools, words);
        if (tool == null) {
            message.put("content", String.join(" ", words.subList(0, Math.min(words.size(), SHORT_TEXT_WORDS))));
        } else {
            message.putNull("content");
            ObjectNode call = message.putArray("tool_calls").addObject().put("id", "call_" + sequence.incrementAndGet()).put("type", "function");
            call.putObject("function").put("name", tool.path("name").asText())
                    .put("arguments", MAPPER.writeValueAsString(arguments(tool.path("parameters").path("properties"), user, words)));
        }
        ObjectNode choice = NODES.objectNode().put("index", 0).put("finish_reason", tool == null ? "stop" : "tool_calls");
        choice.set("message", message);
        // The model field repeats the deployment name, whereas the real service reports the
        // underlying model. The response also has no created time or usage counts, which real chat
        // completions carry.
        ObjectNode response = NODES.objectNode().put("id", "chatcmpl-" + sequence.incrementAndGet()).put("object", "chat.completion")
                .put("model", deployment);
        response.putArray("choices").add(choice);
        return response;
    }

    private static JsonNode chooseTool(JsonNode tools, List<String> words) {
        JsonNode best = null;
        long bestScore = -1;
        for (JsonNode tool : tools) {
            JsonNode function = tool.path("function");
            List<String> toolWords = words(function.path("name").asText() + " " + function.path("description").asText());
            long score = toolWords.stream().map(w -> w.toLowerCase(Locale.ROOT))
                    .filter(w -> words.stream().anyMatch(u -> u.equalsIgnoreCase(w))).count();
            if (score > bestScore) {
                best = function;
                bestScore = score;
            }
        }
        return best;
    }

    private static ObjectNode arguments(JsonNode properties, String user, List<String> words) {
        ObjectNode arguments = NODES.objectNode();
        String text = String.join(" ", words.subList(0, Math.min(words.size(), SHORT_TEXT_WORDS)));
        List<String> numbers = new ArrayList<>();
        Matcher number = NUMBER.matcher(user);
        while (number.find()) {
            numbers.add(number.group());
        }
        Iterator<Map.Entry<String, JsonNode>> fields = properties.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode schema = field.getValue();
            String name = field.getKey();
            switch (schema.path("type").asText("string")) {
                case "integer" -> arguments.put(name, numbers.isEmpty() ? words.size() : (long) Double.parseDouble(numbers.get(0)));
                case "number" -> arguments.put(name, numbers.isEmpty() ? words.size() : Double.parseDouble(numbers.get(0)));
                case "boolean" -> arguments.put(name, true);
                case "array" -> {
                    ArrayNode items = arguments.putArray(name);
                    boolean numeric = List.of("integer", "number").contains(schema.path("items").path("type").asText());
                    (numeric && !numbers.isEmpty() ? numbers : words).forEach(item -> {
                        if (numeric && !numbers.isEmpty()) {
                            items.add(Double.parseDouble(item));
                        } else {
                            items.add(item);
                        }
                    });
                }
                default -> arguments.put(name, schema.has("enum") ? enumValue(schema.get("enum"), words) : text);
            }
        }
        return arguments;
    }

    private static String enumValue(JsonNode values, List<String> words) {
        for (JsonNode value : values) {
            if (words.stream().anyMatch(w -> w.equalsIgnoreCase(value.asText()))) {
                return value.asText();
            }
        }
        return values.path(0).asText();
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        Matcher word = WORD.matcher(text);
        while (word.find()) {
            words.add(word.group());
        }
        return words;
    }

    private static JsonNode error(String code, String message) {
        ObjectNode error = NODES.objectNode();
        error.putObject("error").put("code", code).put("message", message);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}

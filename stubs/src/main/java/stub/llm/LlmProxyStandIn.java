/*
 * Stand-in for the LLM proxy (Plus Proxy) that com.valdador.pwfl.prompting.plusproxy.PlusProxyLlmService calls; no
 * language model exists here. It lets the project's code run: a small HTTP server on localhost that takes, at any
 * path, the two request bodies the client posts (the client sends both to the URL of the default Plus Proxy
 * application) and answers in the shapes the client reads, by a plain deterministic rule from the request:
 * - chat completions {systemMessage, userMessage, responseFormat, jsonSchema} -> {"choices":[{"message":{"content"}}]}:
 *   "text": a short text made of the words of the user's message;
 *   "json_schema": an instance valid against the given schema, its strings made of the user's words;
 *   "json_object": the first JSON object of the system message taken as the answer's template: a field the JSON object
 *   of the user's message holds is copied from it, an object field whose fields cover the user's JSON object gets that
 *   object, other fields keep the template's example ("A|B" gives A, ids are made of the user's words), strings the
 *   short text of the user's words outside its JSON.
 * - responses API {instructions, input, tools, tool_choice} -> {"id", "status":"completed", "output":[...]}: with
 *   tools offered (tool_choice not "none") and no tool output yet in the conversation it calls the first tool with
 *   arguments valid against its parameter schema; otherwise a message whose output_text is the short text of the
 *   last user input (or of the last tool output).
 * A request without the Ocp-Apim-Subscription-Key header is refused with 401, a body that is no JSON with 400.
 * Start: java -cp <WEB-INF/classes>:<WEB-INF/lib/*> stub.llm.LlmProxyStandIn <port>
 */
package stub.llm;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LlmProxyStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    private static final int SHORT_TEXT_WORDS = 30;

    private final AtomicLong sequence = new AtomicLong();

    private LlmProxyStandIn() {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = start(port);
        System.out.println("LLM proxy stand-in on http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Starts the server on localhost; port 0 takes a free port (read it from getAddress()).
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        LlmProxyStandIn standIn = new LlmProxyStandIn();
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, error("Only POST is served"));
                return;
            }
            String apiKey = exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
            if (apiKey == null || apiKey.isBlank()) {
                reply(exchange, 401, error("Missing subscription key"));
                return;
            }
            JsonNode request;
            try {
                request = MAPPER.readTree(exchange.getRequestBody());
            } catch (IOException e) {
                reply(exchange, 400, error("Body is no JSON: " + e.getMessage()));
                return;
            }
            if (request == null || !request.isObject()) {
                reply(exchange, 400, error("Body is no JSON object"));
            } else if (request.has("userMessage") || request.has("systemMessage")) {
                reply(exchange, 200, chatCompletion(request));
            } else if (request.has("input")) {
                reply(exchange, 200, responses(request));
            } else {
                reply(exchange, 400, error("Neither a chat completions nor a responses request"));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, error(String.valueOf(e)));
        }
    }

    private JsonNode chatCompletion(JsonNode request) throws IOException {
        String systemMessage = request.path("systemMessage").asText("");
        String userMessage = request.path("userMessage").asText("");
        String content;
        switch (request.path("responseFormat").asText("text")) {
            case "json_schema" -> {
                JsonNode schema = MAPPER.readTree(request.path("jsonSchema").asText("{}"));
                if (schema.has("schema") && !schema.has("type") && !schema.has("properties")) {
                    schema = schema.get("schema");
                }
                content = MAPPER.writeValueAsString(instance(schema, schema, words(userMessage)));
            }
            case "json_object" -> content = MAPPER.writeValueAsString(fromTemplate(systemMessage, userMessage));
            default -> content = shortText(userMessage);
        }
        ObjectNode message = NODES.objectNode().put("role", "assistant").put("content", content);
        ObjectNode choice = NODES.objectNode().put("index", 0).put("finish_reason", "stop");
        choice.set("message", message);
        ObjectNode response = NODES.objectNode().put("id", "chatcmpl-" + sequence.incrementAndGet()).put("object", "chat.completion");
        response.putArray("choices").add(choice);
        return response;
    }

    private JsonNode responses(JsonNode request) throws IOException {
        JsonNode input = request.get("input");
        String userText = "";
        String toolOutput = null;
        if (input.isTextual()) {
            userText = input.asText();
        } else {
            for (JsonNode item : input) {
                if ("user".equals(item.path("role").asText())) {
                    userText = text(item.path("content"));
                    toolOutput = null;
                } else if ("function_call_output".equals(item.path("type").asText())) {
                    toolOutput = item.path("output").asText("");
                }
            }
        }
        ArrayNode output = NODES.arrayNode();
        JsonNode tools = request.path("tools");
        if (toolOutput == null && tools.isArray() && tools.size() > 0 && !"none".equals(request.path("tool_choice").asText())) {
            JsonNode tool = tools.get(0);
            JsonNode parameters = tool.path("parameters");
            output.addObject()
                    .put("type", "function_call")
                    .put("id", "fc_" + sequence.incrementAndGet())
                    .put("call_id", "call_" + sequence.get())
                    .put("name", tool.path("name").asText())
                    .put("arguments", MAPPER.writeValueAsString(instance(parameters, parameters, words(userText))))
                    .put("status", "completed");
        } else {
            ObjectNode message = output.addObject()
                    .put("type", "message")
                    .put("id", "msg_" + sequence.incrementAndGet())
                    .put("role", "assistant")
                    .put("status", "completed");
            message.putArray("content").addObject()
                    .put("type", "output_text")
                    .put("text", shortText(toolOutput != null ? toolOutput : userText));
        }
        ObjectNode response = NODES.objectNode().put("id", "resp_" + sequence.incrementAndGet()).put("status", "completed");
        response.set("output", output);
        return response;
    }

    /**
     * Text of an input item's content: a string or a list of parts with "text".
     */
    private static String text(JsonNode content) {
        if (content.isTextual()) {
            return content.asText();
        }
        StringBuilder text = new StringBuilder();
        for (JsonNode part : content) {
            text.append(part.path("text").asText("")).append(' ');
        }
        return text.toString().trim();
    }

    // ---- json_object: the system message's JSON example as template ----

    private static JsonNode fromTemplate(String systemMessage, String userMessage) {
        Found template = firstJsonObject(systemMessage);
        Found input = firstJsonObject(userMessage);
        String rest = input == null ? userMessage : userMessage.substring(input.end).isBlank()
                ? userMessage.substring(0, input.start) : userMessage.substring(input.end);
        List<String> words = words(withoutLabels(rest));
        if (template == null) {
            return input != null ? input.node : NODES.objectNode().put("text", String.join(" ", words));
        }
        return fill(template.node, input == null ? null : input.node, words, null);
    }

    private static JsonNode fill(JsonNode template, JsonNode input, List<String> words, String fieldName) {
        if (template.isObject()) {
            ObjectNode result = NODES.objectNode();
            Iterator<String> names = template.fieldNames();
            while (names.hasNext()) {
                String name = names.next();
                JsonNode example = template.get(name);
                if (input != null && input.isObject() && input.has(name)) {
                    result.set(name, input.get(name));
                } else if (example.isObject() && covers(example, input)) {
                    result.set(name, input);
                } else {
                    result.set(name, fill(example, null, words, name));
                }
            }
            return result;
        }
        if (template.isArray()) {
            return NODES.arrayNode();
        }
        if (template.isTextual()) {
            String example = template.asText();
            if (example.contains("|")) {
                String first = example.substring(0, example.indexOf('|')).trim();
                return "null".equals(first) ? NODES.nullNode() : NODES.textNode(first);
            }
            return NODES.textNode(isId(fieldName) ? id(words) : String.join(" ", words));
        }
        return template;
    }

    /**
     * Whether every field of the input object is one of the template object's fields.
     */
    private static boolean covers(JsonNode template, JsonNode input) {
        if (input == null || !input.isObject() || input.isEmpty()) {
            return false;
        }
        Iterator<String> names = input.fieldNames();
        while (names.hasNext()) {
            if (!template.has(names.next())) {
                return false;
            }
        }
        return true;
    }

    private record Found(JsonNode node, int start, int end) {
    }

    /**
     * The first balanced {...} of the text that parses as JSON.
     */
    private static Found firstJsonObject(String text) {
        for (int start = text.indexOf('{'); start >= 0; start = text.indexOf('{', start + 1)) {
            int end = matchingBrace(text, start);
            if (end < 0) {
                continue;
            }
            try {
                JsonNode node = MAPPER.readTree(text.substring(start, end + 1));
                if (node != null && node.isObject()) {
                    return new Found(node, start, end + 1);
                }
            } catch (IOException e) {
                // not JSON: try the next brace
            }
        }
        return null;
    }

    private static int matchingBrace(String text, int start) {
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    // ---- json_schema / tool parameters: an instance of the schema ----

    private static JsonNode instance(JsonNode schema, JsonNode root, List<String> words) {
        return instance(schema, root, words, null, 0);
    }

    private static JsonNode instance(JsonNode schema, JsonNode root, List<String> words, String name, int depth) {
        if (schema == null || !schema.isObject() || depth > 20) {
            return NODES.nullNode();
        }
        if (schema.has("$ref")) {
            return instance(root.at(schema.get("$ref").asText().replaceFirst("^#", "")), root, words, name, depth + 1);
        }
        if (schema.has("const")) {
            return schema.get("const");
        }
        if (schema.path("enum").isArray() && schema.get("enum").size() > 0) {
            return schema.get("enum").get(0);
        }
        for (String alternatives : new String[] {"anyOf", "oneOf", "allOf"}) {
            if (schema.path(alternatives).isArray() && schema.get(alternatives).size() > 0) {
                return instance(schema.get(alternatives).get(0), root, words, name, depth + 1);
            }
        }
        String type = type(schema);
        switch (type) {
            case "object" -> {
                ObjectNode object = NODES.objectNode();
                Iterator<String> names = schema.path("properties").fieldNames();
                while (names.hasNext()) {
                    String property = names.next();
                    object.set(property, instance(schema.get("properties").get(property), root, words, property, depth + 1));
                }
                return object;
            }
            case "array" -> {
                ArrayNode array = NODES.arrayNode();
                int size = Math.max(1, schema.path("minItems").asInt(1));
                if (schema.has("maxItems")) {
                    size = Math.min(size, schema.get("maxItems").asInt());
                }
                for (int i = 0; i < size; i++) {
                    array.add(instance(schema.path("items"), root, words, name, depth + 1));
                }
                return array;
            }
            case "integer", "number" -> {
                long value = words.size();
                if (schema.has("minimum")) {
                    value = Math.max(value, (long) Math.ceil(schema.get("minimum").asDouble()));
                }
                if (schema.has("exclusiveMinimum") && schema.get("exclusiveMinimum").isNumber()) {
                    value = Math.max(value, (long) Math.floor(schema.get("exclusiveMinimum").asDouble()) + 1);
                }
                if (schema.has("maximum")) {
                    value = Math.min(value, (long) Math.floor(schema.get("maximum").asDouble()));
                }
                return NODES.numberNode(value);
            }
            case "boolean" -> {
                return NODES.booleanNode(!words.isEmpty());
            }
            case "null" -> {
                return NODES.nullNode();
            }
            default -> {
                return NODES.textNode(string(schema, words, name));
            }
        }
    }

    private static String type(JsonNode schema) {
        JsonNode type = schema.get("type");
        if (type != null && type.isArray()) {
            for (JsonNode alternative : type) {
                if (!"null".equals(alternative.asText())) {
                    return alternative.asText();
                }
            }
            return "null";
        }
        if (type != null) {
            return type.asText();
        }
        return schema.has("properties") ? "object" : schema.has("items") ? "array" : "string";
    }

    private static String string(JsonNode schema, List<String> words, String name) {
        String format = schema.path("format").asText("");
        String value = switch (format) {
            case "date" -> "2000-01-01";
            case "date-time" -> "2000-01-01T00:00:00Z";
            case "email" -> id(words) + "@example.com";
            case "uri", "url" -> "http://localhost/" + id(words);
            default -> isId(name) ? id(words) : String.join(" ", words);
        };
        int min = schema.path("minLength").asInt(0);
        StringBuilder padded = new StringBuilder(value);
        while (padded.length() < min) {
            padded.append(padded.length() == 0 ? "x" : " " + padded);
        }
        value = padded.toString();
        if (schema.has("maxLength")) {
            value = value.substring(0, Math.min(value.length(), schema.get("maxLength").asInt()));
        }
        return value;
    }

    // ---- words of the prompt ----

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        Matcher matcher = WORD.matcher(text == null ? "" : text);
        while (matcher.find() && words.size() < SHORT_TEXT_WORDS) {
            words.add(matcher.group());
        }
        return words;
    }

    /**
     * The text without its label lines ("Request:"), so the words are those of the request itself.
     */
    private static String withoutLabels(String text) {
        StringBuilder result = new StringBuilder();
        for (String line : text.split("\\R")) {
            if (!line.trim().endsWith(":")) {
                result.append(line).append('\n');
            }
        }
        return result.toString();
    }

    private static String shortText(String text) {
        return String.join(" ", words(withoutLabels(text == null ? "" : text)));
    }

    private static boolean isId(String fieldName) {
        return fieldName != null && (fieldName.equals("id") || fieldName.endsWith("Id") || fieldName.endsWith("_id"));
    }

    private static String id(List<String> words) {
        String id = String.join("_", words.subList(0, Math.min(5, words.size()))).toLowerCase(Locale.ROOT);
        return id.isEmpty() ? "item" : id;
    }

    private static JsonNode error(String message) {
        ObjectNode error = NODES.objectNode();
        error.putObject("error").put("message", message);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}

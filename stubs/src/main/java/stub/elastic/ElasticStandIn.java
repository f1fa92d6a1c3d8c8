/*
 * Stand-in for the Elasticsearch server the indexer talks to (com.valdador.pwfl.indexer.client.ElasticClient through
 * co.elastic.clients elasticsearch-java 8.13; the indexing queue, the indexer scheduled tasks, the process/activity
 * search repositories). A plain stand-in: one node, documents kept in memory per index (lost when it stops), searches
 * answered by evaluating the query over the stored JSON. Pointed at by <home>/config/elastic.properties
 * (enabled=true, hostname=localhost, port=<port>).
 *   java -cp "target/pwfl/WEB-INF/classes:target/pwfl/WEB-INF/lib/*:<provided>/*" stub.elastic.ElasticStandIn [port]   (default 9200)
 * where <provided> holds the jars of the pom's provided scope (OpenSearch's lang-painless and opensearch, kept out of the
 * WAR; scripts/run.sh copies them to run/stand-ins/provided).
 * Serves the REST calls the program's client makes:
 *   HEAD /                                  ping
 *   HEAD|GET|PUT|DELETE /{index}            exists, get (settings under "index", mappings),
 *                                           create (settings, mappings), delete (names, comma lists, * patterns)
 *   PUT /{index}/_mapping, _settings        merge properties (dotted names expanded) / dynamic_templates; settings
 *   POST /{index}/_close, _open
 *   GET /_cat/indices/{pattern}             format=json records
 *   POST /_bulk                             index (auto-creates a missing index, as the server does)
 *   POST /{index}/_search, _count, _delete_by_query, _update_by_query (wait_for_completion=false -> task)
 *   GET /_tasks/{id}; PUT /_cluster/settings (persistent/transient), GET /_cluster/settings?flat_settings=true
 * Query kinds evaluated (those SearchQueryConverterImpl, the repositories and the tasks build): bool (must, filter,
 * should, must_not), term (case_insensitive), terms, match (operator and), range (gt, gte,
 * lt, lte; numbers, epoch millis and ISO dates), exists, wildcard (case_insensitive), nested (with inner_hits),
 * match_all. Field suffixes: ".keyword"/".keyword_extra" compare the whole string, ".normalized" the
 * upper-cased whole string (the textNormalizator analyzer); a plain string field is text: lower-cased words
 * (standard analyzer); a property mapped as keyword compares the whole string. Sort: field sorts with order,
 * missing, nested path (min for asc, max for desc), numeric_type, unmapped_type; search_after; from/size; _source
 * false or includes;
 * hits.total is exact.
 * Cluster settings in force, as the indexer tasks set them: action.destructive_requires_name (default true: no index
 * deletion by pattern), cluster.blocks.read_only_allow_delete (no index creation or document writes),
 * indices.id_field_data.enabled (default false: no sort on _id).
 * Scripts: update_by_query runs its inline Painless script (ActivityIndexingRepository/ProcessIndexingRepository
 * .updateLogin, sent by ChangeLoginTask in the background) on each matching document through the Painless engine of
 * OpenSearch (org.opensearch.plugin:lang-painless, update context: ctx._source, op; params from the request), then
 * writes the changed source (version + 1). A script that fails to compile or run
 * fails the request as the server does: the error (script_exception with its script_stack and caused_by) is the task's
 * error, or the answer (400) when waited for; no document is written then (the stand-in's one batch holds them all).
 * update_by_query without a script (UpdateKeywordExtraFieldTask) rewrites the matching documents (version + 1).
 * Mappings hold what was put, no dynamically derived fields.
 * Analysis settings are stored, not run; relevance scores are all 1.0.
 */
package stub.elastic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.opensearch.OpenSearchException;
import org.opensearch.common.settings.Settings;
import org.opensearch.common.xcontent.XContentFactory;
import org.opensearch.core.xcontent.ToXContent;
import org.opensearch.core.xcontent.XContentBuilder;
import org.opensearch.painless.PainlessScriptEngine;
import org.opensearch.painless.spi.Whitelist;
import org.opensearch.script.ScriptException;
import org.opensearch.script.UpdateScript;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Each HTTP request is split into decoded path segments and query parameters, its body is read
 * whole, and route dispatches it while holding the instance lock. All index, task and
 * cluster-settings state is therefore touched by one request at a time, unlike the server, which
 * serves requests concurrently. Search, count and the by-query calls walk every stored document of
 * the resolved indices and test it with eval. eval reads field values through nodesAt and leaves,
 * and binds nested objects in Ctx. An EsError thrown anywhere becomes the error body and status of
 * the answer.
 */
public class ElasticStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;

    private final Map<String, Index> indices = new TreeMap<>();
    private final Map<String, ObjectNode> tasks = new HashMap<>();
    private final Map<String, JsonNode> persistentSettings = new TreeMap<>();
    private final Map<String, JsonNode> transientSettings = new TreeMap<>();
    private final AtomicLong taskIds = new AtomicLong();
    private HttpServer server;
    /** Painless of OpenSearch, made for the first script. */
    private PainlessScriptEngine painless;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9200;
        ElasticStandIn standIn = start(port);
        System.out.println("Elasticsearch stand-in on http://localhost:" + standIn.getPort());
    }

    /** Starts on localhost; port 0 takes a free port (see getPort). */
    public static ElasticStandIn start(int port) throws IOException {
        ElasticStandIn standIn = new ElasticStandIn();
        standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.setExecutor(Executors.newFixedThreadPool(4));
        standIn.server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    // ---------------------------------------------------------------- model

    private static class Index {
        final String name;
        final String uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        final ObjectNode settings = NODES.objectNode();
        final ObjectNode mappings = NODES.objectNode();
        final Map<String, Doc> docs = new LinkedHashMap<>();
        boolean open = true;
        long seqNo;

        Index(String name) {
            this.name = name;
        }
    }

    private static class Doc {
        final String id;
        ObjectNode source;
        long version;
        long seqNo;

        Doc(String id) {
            this.id = id;
        }
    }

    private static class Reply {
        final int status;
        final JsonNode body;

        Reply(int status, JsonNode body) {
            this.status = status;
            this.body = body;
        }
    }

    private static class EsError extends RuntimeException {
        final int status;
        final String type;

        EsError(int status, String type, String reason) {
            super(reason);
            this.status = status;
            this.type = type;
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String method = exchange.getRequestMethod();
        try {
            String rawPath = exchange.getRequestURI().getRawPath();
            List<String> parts = new ArrayList<>();
            for (String part : rawPath.split("/")) {
                if (!part.isEmpty()) {
                    parts.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
                }
            }
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            synchronized (this) {
                reply = route(method, parts, params, body);
            }
        } catch (EsError e) {
            reply = new Reply(e.status, error(e.status, e.type, e.getMessage()));
        } catch (Exception e) {
            reply = new Reply(400, error(400, "parse_exception", String.valueOf(e)));
        }
        exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        if ("HEAD".equals(method) || reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
            exchange.close();
            return;
        }
        byte[] out = JSON.writeValueAsBytes(reply.body);
        exchange.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static ObjectNode error(int status, String type, String reason) {
        ObjectNode cause = NODES.objectNode().put("type", type).put("reason", reason);
        ObjectNode error = cause.deepCopy();
        error.set("root_cause", NODES.arrayNode().add(cause));
        ObjectNode body = NODES.objectNode();
        body.set("error", error);
        body.put("status", status);
        return body;
    }

    private Reply route(String method, List<String> p, Map<String, String> params, byte[] body) throws IOException {
        int n = p.size();
        if (n == 0) {
            // Any request to / answers 200 with no body here; the server's GET / returns a JSON
            // body with the node name, cluster name and version.
            return new Reply(200, null);
        }
        String first = p.get(0);
        String last = p.get(n - 1);
        if (first.equals("_cat") && n == 3 && p.get(1).equals("indices")) {
            return catIndices(p.get(2));
        }
        if (first.equals("_cluster") && n == 2 && p.get(1).equals("settings")) {
            return method.equals("GET") ? getClusterSettings() : putClusterSettings(json(body));
        }
        if (first.equals("_tasks") && n == 2) {
            ObjectNode task = tasks.get(p.get(1));
            if (task == null) {
                throw new EsError(404, "resource_not_found_exception", "task [" + p.get(1) + "] isn't running and hasn't stored its results");
            }
            return new Reply(200, task);
        }
        String target = first.startsWith("_") ? "*" : first;
        String action = first.startsWith("_") ? first : (n > 1 ? p.get(1) : null);
        if (action == null) {
            switch (method) {
                case "HEAD":
                    return new Reply(existAll(target) ? 200 : 404, null);
                case "GET":
                    return getIndices(target);
                case "PUT":
                    return createIndex(target, json(body));
                case "DELETE":
                    return deleteIndices(target);
                default:
                    throw new EsError(405, "method_not_allowed", method + " /" + target);
            }
        }
        switch (action) {
            case "_bulk":
                return bulk(new String(body, StandardCharsets.UTF_8));
            case "_search":
                return search(target, json(body));
            case "_count":
                return count(target, json(body));
            case "_delete_by_query":
                return deleteByQuery(target, json(body));
            case "_update_by_query":
                return updateByQuery(target, json(body), params);
            case "_mapping":
                for (Index index : resolve(target, true)) {
                    putMapping(index, json(body));
                }
                return acknowledged();
            case "_settings":
                for (Index index : resolve(target, true)) {
                    // Any setting is merged into an open index here; the server refuses to change
                    // static settings, such as index.analysis, unless the index is closed.
                    merge(index.settings, (ObjectNode) json(body));
                }
                return acknowledged();
            case "_close":
            case "_open":
                ObjectNode result = NODES.objectNode().put("acknowledged", true).put("shards_acknowledged", true);
                ObjectNode closed = result.putObject("indices");
                for (Index index : resolve(target, true)) {
                    index.open = action.equals("_open");
                    closed.putObject(index.name).put("closed", !index.open);
                }
                return new Reply(200, result);
            default:
                throw new EsError(400, "illegal_argument_exception", "stand-in serves no " + method + " /" + String.join("/", p) + " (" + last + ")");
        }
    }

    private static JsonNode json(byte[] body) throws IOException {
        return body.length == 0 ? NODES.objectNode() : JSON.readTree(body);
    }

    private static Reply acknowledged() {
        return new Reply(200, NODES.objectNode().put("acknowledged", true));
    }

    private static ObjectNode shards(int total) {
        return NODES.objectNode().put("total", total).put("successful", total).put("skipped", 0).put("failed", 0);
    }

    // ---------------------------------------------------------------- indices

    /**
     * Resolves an index expression (comma list, * patterns). A concrete name that does not exist is an error
     * when mustExist; a pattern matching nothing gives an empty list. Patterns take open indices only.
     */
    private List<Index> resolve(String expression, boolean mustExist) {
        List<Index> result = new ArrayList<>();
        for (String part : expression.split(",")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.contains("*")) {
                Pattern pattern = glob(part);
                for (Index index : indices.values()) {
                    if (index.open && !index.name.startsWith(".") && pattern.matcher(index.name).matches() && !result.contains(index)) {
                        result.add(index);
                    }
                }
            } else {
                Index index = indices.get(part);
                if (index == null) {
                    if (mustExist) {
                        throw new EsError(404, "index_not_found_exception", "no such index [" + part + "]");
                    }
                } else if (!result.contains(index)) {
                    result.add(index);
                }
            }
        }
        return result;
    }

    private static Pattern glob(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private boolean existAll(String expression) {
        return indices.keySet().containsAll(Arrays.asList(expression.split(",")));
    }

    private Reply createIndex(String name, JsonNode body) {
        if (indices.containsKey(name)) {
            throw new EsError(400, "resource_already_exists_exception", "index [" + name + "/" + indices.get(name).uuid + "] already exists");
        }
        // Index names are not validated here; the server rejects, for example, names with
        // upper-case letters or a leading underscore.
        checkWritable();
        Index index = new Index(name);
        if (body.has("settings")) {
            merge(index.settings, (ObjectNode) body.get("settings"));
        }
        if (body.has("mappings")) {
            putMapping(index, body.get("mappings"));
        }
        indices.put(name, index);
        return new Reply(200, NODES.objectNode().put("acknowledged", true).put("shards_acknowledged", true).put("index", name));
    }

    private Index autoCreate(String name) {
        return indices.computeIfAbsent(name, Index::new);
    }

    /** A cluster setting as the server applies it: transient over persistent, else the given default. */
    private String clusterSetting(String key, String defaultValue) {
        JsonNode value = transientSettings.containsKey(key) ? transientSettings.get(key) : persistentSettings.get(key);
        return value == null ? defaultValue : value.asText();
    }

    private void checkWritable() {
        if ("true".equals(clusterSetting("cluster.blocks.read_only_allow_delete", "false"))) {
            throw new EsError(403, "cluster_block_exception", "blocked by: [FORBIDDEN/13/cluster read-only / allow delete (api)];");
        }
    }

    private Reply deleteIndices(String expression) {
        if (!"false".equals(clusterSetting("action.destructive_requires_name", "true"))) {
            for (String part : expression.split(",")) {
                if (part.contains("*")) {
                    throw new EsError(400, "illegal_argument_exception", "Wildcard expressions or all indices are not allowed");
                }
            }
        }
        for (Index index : resolve(expression, true)) {
            indices.remove(index.name);
        }
        return acknowledged();
    }

    private static void merge(ObjectNode target, ObjectNode source) {
        Iterator<Map.Entry<String, JsonNode>> fields = source.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode existing = target.get(field.getKey());
            if (existing != null && existing.isObject() && field.getValue().isObject()) {
                merge((ObjectNode) existing, (ObjectNode) field.getValue());
            } else {
                target.set(field.getKey(), field.getValue().deepCopy());
            }
        }
    }

    /** Mapping properties merge (a dotted name becomes object properties); dynamic_templates replace. */
    private static void putMapping(Index index, JsonNode mapping) {
        if (mapping.has("properties")) {
            ObjectNode properties = index.mappings.has("properties")
                    ? (ObjectNode) index.mappings.get("properties") : index.mappings.putObject("properties");
            Iterator<Map.Entry<String, JsonNode>> fields = mapping.get("properties").fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String[] keys = field.getKey().split("\\.");
                ObjectNode at = properties;
                for (int i = 0; i < keys.length - 1; i++) {
                    ObjectNode object = at.has(keys[i]) ? (ObjectNode) at.get(keys[i]) : at.putObject(keys[i]);
                    at = object.has("properties") ? (ObjectNode) object.get("properties") : object.putObject("properties");
                }
                JsonNode existing = at.get(keys[keys.length - 1]);
                // A field already mapped takes the new definition, merged or replaced; the server
                // instead refuses a change of an existing field's type with
                // illegal_argument_exception.
                if (existing != null && existing.isObject() && field.getValue().isObject()) {
                    merge((ObjectNode) existing, (ObjectNode) field.getValue());
                } else {
                    at.set(keys[keys.length - 1], field.getValue().deepCopy());
                }
            }
        }
        if (mapping.has("dynamic_templates")) {
            index.mappings.set("dynamic_templates", mapping.get("dynamic_templates").deepCopy());
        }
    }

    private Reply getIndices(String expression) {
        ObjectNode result = NODES.objectNode();
        for (Index index : resolve(expression, true)) {
            ObjectNode state = result.putObject(index.name);
            state.putObject("aliases");
            state.set("mappings", index.mappings.deepCopy());
            // Settings come back exactly as put; the server also adds generated ones such as
            // index.uuid, index.creation_date and index.number_of_shards.
            state.putObject("settings").set("index", index.settings.deepCopy());
        }
        return new Reply(200, result);
    }

    private Reply catIndices(String expression) {
        ArrayNode records = NODES.arrayNode();
        Pattern pattern = glob(expression);
        for (Index index : indices.values()) {
            if (!pattern.matcher(index.name).matches()) {
                continue;
            }
            // Only three columns are written; the server's _cat/indices also gives health, uuid,
            // pri, rep and store sizes.
            records.addObject()
                    .put("status", index.open ? "open" : "close")
                    .put("index", index.name)
                    .put("docs.count", String.valueOf(index.docs.size()));
        }
        return new Reply(200, records);
    }

    // ---------------------------------------------------------------- cluster settings and tasks

    /** The program's client sends flat keys ("action.destructive_requires_name": false); the server keeps strings. */
    private Reply putClusterSettings(JsonNode body) {
        putFlat(persistentSettings, body.get("persistent"));
        putFlat(transientSettings, body.get("transient"));
        ObjectNode result = NODES.objectNode().put("acknowledged", true);
        result.set("persistent", flat(persistentSettings));
        result.set("transient", flat(transientSettings));
        return new Reply(200, result);
    }

    private static void putFlat(Map<String, JsonNode> target, JsonNode settings) {
        if (settings != null) {
            // A null value is stored as the text "null" here, whereas the server removes the
            // setting; unknown keys are stored too, which the server refuses as not recognized.
            settings.fields().forEachRemaining(field -> target.put(field.getKey(), NODES.textNode(field.getValue().asText())));
        }
    }

    private static ObjectNode flat(Map<String, JsonNode> settings) {
        ObjectNode node = NODES.objectNode();
        settings.forEach(node::set);
        return node;
    }

    private Reply getClusterSettings() {
        ObjectNode result = NODES.objectNode();
        // Keys are always answered flat here, even without flat_settings=true, while the server
        // nests them by dot segments unless that parameter is set.
        result.set("persistent", flat(persistentSettings));
        result.set("transient", flat(transientSettings));
        return new Reply(200, result);
    }

    // ---------------------------------------------------------------- documents

    private Reply bulk(String ndjson) throws IOException {
        long start = System.nanoTime();
        ArrayNode items = NODES.arrayNode();
        boolean errors = false;
        List<String> lines = new ArrayList<>();
        for (String line : ndjson.split("\n")) {
            if (!line.isBlank()) {
                lines.add(line);
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            // the program's client sends "index" operations only, each with _index and _id
            JsonNode meta = JSON.readTree(lines.get(i)).get("index");
            if (meta == null) {
                throw new EsError(400, "illegal_argument_exception", "stand-in serves bulk [index] only");
            }
            String indexName = meta.get("_index").asText();
            String id = meta.get("_id").asText();
            JsonNode source = JSON.readTree(lines.get(++i));
            ObjectNode item = NODES.objectNode();
            ObjectNode result = item.putObject("index");
            result.put("_index", indexName).put("_id", id);
            try {
                checkWritable();
                Index index = autoCreate(indexName);
                checkOpen(index);
                if (!source.isObject()) {
                    throw new EsError(400, "mapper_parsing_exception", "failed to parse, document is not an object");
                }
                // The document is visible to the next search at once, whereas the server shows it
                // only after a refresh; values are not checked against the mapped types, which the
                // server rejects with mapper_parsing_exception.
                Doc doc = store(index, id, (ObjectNode) source);
                writeResult(result, doc, doc.version == 1 ? "created" : "updated", doc.version == 1 ? 201 : 200);
            } catch (EsError e) {
                errors = true;
                result.put("status", e.status);
                result.putObject("error").put("type", e.type).put("reason", e.getMessage());
            }
            items.add(item);
        }
        ObjectNode response = NODES.objectNode();
        response.put("took", (System.nanoTime() - start) / 1_000_000).put("errors", errors);
        response.set("items", items);
        return new Reply(200, response);
    }

    private static void checkOpen(Index index) {
        if (!index.open) {
            throw new EsError(400, "index_closed_exception", "closed [" + index.name + "]");
        }
    }

    private static Doc store(Index index, String id, ObjectNode source) {
        Doc doc = index.docs.computeIfAbsent(id, Doc::new);
        doc.source = source.deepCopy();
        doc.version++;
        doc.seqNo = index.seqNo++;
        return doc;
    }

    private static void writeResult(ObjectNode result, Doc doc, String outcome, int status) {
        result.put("_version", doc.version).put("result", outcome);
        result.set("_shards", NODES.objectNode().put("total", 2).put("successful", 1).put("failed", 0));
        result.put("_seq_no", doc.seqNo).put("_primary_term", 1).put("status", status);
    }

    private List<Index> searchable(String expression) {
        List<Index> resolved = resolve(expression, true);
        resolved.forEach(ElasticStandIn::checkOpen);
        return resolved;
    }

    private Reply count(String expression, JsonNode body) {
        List<Index> targets = searchable(expression);
        long count = 0;
        for (Index index : targets) {
            for (Doc doc : index.docs.values()) {
                if (matches(body.get("query"), index, doc)) {
                    count++;
                }
            }
        }
        ObjectNode result = NODES.objectNode().put("count", count);
        result.set("_shards", shards(targets.size()));
        return new Reply(200, result);
    }

    private Reply search(String expression, JsonNode body) {
        long start = System.nanoTime();
        List<Index> targets = searchable(expression);
        // Sort fields are not checked against the mappings here; the server refuses a sort on a
        // text field, or on an unmapped field when no unmapped_type is given.
        List<SortField> sorts = sortFields(body.get("sort"));
        if (sorts.stream().anyMatch(sort -> sort.field.equals("_id"))
                && !"true".equals(clusterSetting("indices.id_field_data.enabled", "false"))) {
            throw new EsError(400, "illegal_argument_exception",
                    "Fielddata access on the _id field is disallowed, you can re-enable it by updating the dynamic cluster setting: indices.id_field_data.enabled");
        }
        List<Object[]> found = new ArrayList<>();
        for (Index index : targets) {
            for (Doc doc : index.docs.values()) {
                if (matches(body.get("query"), index, doc)) {
                    Object[] keys = new Object[sorts.size()];
                    for (int i = 0; i < sorts.size(); i++) {
                        keys[i] = sorts.get(i).key(doc);
                    }
                    found.add(new Object[]{index, doc, keys});
                }
            }
        }
        Comparator<Object[]> order = (a, b) -> compareKeys((Object[]) a[2], (Object[]) b[2], sorts);
        found.sort(order);
        long total = found.size();
        if (body.has("search_after") && !sorts.isEmpty()) {
            Object[] after = new Object[sorts.size()];
            for (int i = 0; i < sorts.size(); i++) {
                JsonNode value = body.get("search_after").get(i);
                after[i] = value == null || value.isNull() ? null : sorts.get(i).keyword ? (Object) value.asText() : (Object) value.asDouble();
            }
            found.removeIf(hit -> compareKeys((Object[]) hit[2], after, sorts) <= 0);
        }
        int from = body.has("from") ? body.get("from").asInt() : 0;
        // from plus size is not limited here; the server rejects windows over
        // index.max_result_window, 10000 by default.
        int size = body.has("size") ? body.get("size").asInt() : 10;
        List<JsonNode> nestedWithInnerHits = new ArrayList<>();
        collectInnerHitQueries(body.get("query"), nestedWithInnerHits);

        ArrayNode hits = NODES.arrayNode();
        for (Object[] hit : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
            Index index = (Index) hit[0];
            Doc doc = (Doc) hit[1];
            ObjectNode jsonHit = hits.addObject().put("_index", index.name).put("_id", doc.id);
            if (sorts.isEmpty()) {
                jsonHit.put("_score", 1.0);
            } else {
                // sorted hits carry no score, as the server answers
                jsonHit.putNull("_score");
            }
            JsonNode source = filterSource(doc.source, body.get("_source"), "");
            if (source != null) {
                jsonHit.set("_source", source);
            }
            if (!sorts.isEmpty()) {
                ArrayNode sortValues = jsonHit.putArray("sort");
                for (Object key : (Object[]) hit[2]) {
                    if (key == null) {
                        sortValues.addNull();
                    } else if (key instanceof Double) {
                        sortValues.add((Double) key);
                    } else {
                        sortValues.add((String) key);
                    }
                }
            }
            if (!nestedWithInnerHits.isEmpty()) {
                jsonHit.set("inner_hits", innerHits(nestedWithInnerHits, index, doc));
            }
        }
        ObjectNode result = NODES.objectNode();
        result.put("took", (System.nanoTime() - start) / 1_000_000).put("timed_out", false);
        result.set("_shards", shards(targets.size()));
        ObjectNode hitsNode = result.putObject("hits");
        hitsNode.putObject("total").put("value", total).put("relation", "eq");
        if (total == 0 || !sorts.isEmpty()) {
            hitsNode.putNull("max_score");
        } else {
            hitsNode.put("max_score", 1.0);
        }
        hitsNode.set("hits", hits);
        return new Reply(200, result);
    }

    /**
     * wait_for_completion is not read here because route passes no params, so the deletion always
     * runs inline; the server answers false with a task id.
     */
    private Reply deleteByQuery(String expression, JsonNode body) {
        long start = System.nanoTime();
        long deleted = 0;
        for (Index index : searchable(expression)) {
            Iterator<Doc> docs = index.docs.values().iterator();
            while (docs.hasNext()) {
                if (matches(body.get("query"), index, docs.next())) {
                    docs.remove();
                    deleted++;
                }
            }
        }
        return new Reply(200, byQueryResult(start, deleted, 0L, deleted));
    }

    private static ObjectNode byQueryResult(long start, long deleted, long updated, long total) {
        ObjectNode result = NODES.objectNode();
        result.put("took", (System.nanoTime() - start) / 1_000_000).put("timed_out", false)
                .put("total", total).put("deleted", deleted).put("updated", updated)
                .put("batches", total == 0 ? 0 : 1).put("version_conflicts", 0).put("noops", 0);
        result.putObject("retries").put("bulk", 0).put("search", 0);
        result.put("throttled_millis", 0).put("requests_per_second", -1.0).put("throttled_until_millis", 0);
        result.putArray("failures");
        return result;
    }

    /** Rewrites the matching documents in place (version + 1), each through the request's script if it has one. */
    private Reply updateByQuery(String expression, JsonNode body, Map<String, String> params) throws IOException {
        boolean background = "false".equals(params.get("wait_for_completion"));
        JsonNode script = body.get("script");
        long start = System.nanoTime();
        // {index, doc, new source} of each matching document, written once all have run
        List<Object[]> writes = new ArrayList<>();
        ScriptException failure = null;
        try {
            UpdateScript.Factory factory = script == null ? null : compile(script);
            for (Index index : searchable(expression)) {
                for (Doc doc : index.docs.values()) {
                    if (matches(body.get("query"), index, doc)) {
                        writes.add(factory == null ? new Object[]{index, doc, doc.source} : runScript(factory, script, index, doc));
                    }
                }
            }
        } catch (ScriptException e) {
            failure = e;
        }
        if (failure != null && !background) {
            return new Reply(400, failureJson(failure, true));
        }
        // Nothing here checks cluster.blocks.read_only_allow_delete, whereas the server refuses
        // these updates while that block is set.
        long updated = 0;
        for (Object[] write : failure == null ? writes : List.<Object[]>of()) {
            Index index = (Index) write[0];
            Doc doc = (Doc) write[1];
            doc.source = (ObjectNode) write[2];
            doc.version++;
            doc.seqNo = index.seqNo++;
            updated++;
        }
        ObjectNode response = byQueryResult(start, 0L, updated, updated);
        if (!background) {
            return new Reply(200, response);
        }
        long id = taskIds.incrementAndGet();
        // The task is stored already completed, since the update ran before answering; the server
        // may report such a task as still running.
        ObjectNode task = NODES.objectNode().put("completed", true);
        task.putObject("task")
                .put("node", "stand-in")
                .put("id", id)
                .put("type", "transport")
                .put("action", "indices:data/write/update/byquery")
                .put("description", "update-by-query [" + expression + "]")
                .put("start_time_in_millis", System.currentTimeMillis())
                .put("running_time_in_nanos", System.nanoTime() - start)
                .put("cancellable", true)
                .put("cancelled", false)
                .putObject("headers");
        if (failure != null) {
            // a task in the background reports its failure in the task result
            task.set("error", failureJson(failure, false));
        } else {
            task.set("response", response);
        }
        tasks.put("stand-in:" + id, task);
        return new Reply(200, NODES.objectNode().put("task", "stand-in:" + id));
    }

    // ---------------------------------------------------------------- scripts

    /** Compiles an inline script ({"source", "lang": "painless", "params"}) for the update context. */
    private UpdateScript.Factory compile(JsonNode script) {
        if (painless == null) {
            painless = new PainlessScriptEngine(Settings.EMPTY, Map.of(UpdateScript.CONTEXT, Whitelist.BASE_WHITELISTS));
        }
        String source = script.get("source").asText();
        // an inline script is named by its source, as the server names it
        return painless.compile(source, source, UpdateScript.CONTEXT, Map.of());
    }

    /** Runs the script on a copy of the document, as the server's update by query does; gives {index, doc, new source}. */
    @SuppressWarnings("unchecked")
    private static Object[] runScript(UpdateScript.Factory factory, JsonNode script, Index index, Doc doc) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("_source", JSON.convertValue(doc.source, Map.class));
        // ctx holds only _source and op; the server's update by query also gives the script
        // ctx._index, ctx._id, ctx._version and ctx._routing.
        ctx.put("op", "index");
        Map<String, Object> params = script.has("params") ? JSON.convertValue(script.get("params"), Map.class) : new HashMap<>();
        factory.newInstance(params, ctx).execute();
        // The source is written whatever the script set in ctx.op; the server skips the document
        // for "noop" and deletes it for "delete".
        return new Object[]{index, doc, JSON.valueToTree(ctx.get("_source"))};
    }

    /** A script failure as the server writes it: the task's error, or the answer's body (with root_cause and status). */
    private static ObjectNode failureJson(ScriptException e, boolean answer) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XContentBuilder builder = XContentFactory.jsonBuilder(out)) {
            builder.startObject();
            if (answer) {
                OpenSearchException.generateFailureXContent(builder, ToXContent.EMPTY_PARAMS, e, true);
                builder.field("status", e.status().getStatus());
            } else {
                OpenSearchException.generateThrowableXContent(builder, ToXContent.EMPTY_PARAMS, e);
            }
            builder.endObject();
        }
        return (ObjectNode) JSON.readTree(out.toByteArray());
    }

    // ---------------------------------------------------------------- queries

    /** A document under evaluation; bound maps a nested path to the nested object being looked at. */
    private static class Ctx {
        final Index index;
        final Doc doc;
        final Map<String, JsonNode> bound;

        Ctx(Index index, Doc doc, Map<String, JsonNode> bound) {
            this.index = index;
            this.doc = doc;
            this.bound = bound;
        }
    }

    private boolean matches(JsonNode query, Index index, Doc doc) {
        return query == null || query.isNull() || eval(query, new Ctx(index, doc, new HashMap<>()));
    }

    private boolean eval(JsonNode query, Ctx ctx) {
        String kind = query.fieldNames().next();
        JsonNode q = query.get(kind);
        switch (kind) {
            case "match_all":
                return true;
            case "bool":
                return evalBool(q, ctx);
            case "exists":
                return !leaves(q.get("field").asText(), ctx).isEmpty();
            case "nested":
                return !matchingNested(q, ctx).isEmpty();
            case "term":
            case "match":
            case "wildcard":
            case "range": {
                Map.Entry<String, JsonNode> field = q.fields().next();
                return evalField(kind, field.getKey(), field.getValue(), ctx);
            }
            case "terms": {
                Iterator<Map.Entry<String, JsonNode>> fields = q.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    if (field.getValue().isArray()) {
                        for (JsonNode value : field.getValue()) {
                            if (evalField("term", field.getKey(), value, ctx)) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
                throw new EsError(400, "parsing_exception", "[terms] query needs an array of values");
            }
            default:
                throw new EsError(400, "parsing_exception", "the Elasticsearch stand-in does not evaluate [" + kind + "] queries");
        }
    }

    private boolean evalBool(JsonNode q, Ctx ctx) {
        for (String clause : new String[]{"must", "filter"}) {
            for (JsonNode sub : clauses(q.get(clause))) {
                if (!eval(sub, ctx)) {
                    return false;
                }
            }
        }
        for (JsonNode sub : clauses(q.get("must_not"))) {
            if (eval(sub, ctx)) {
                return false;
            }
        }
        List<JsonNode> should = clauses(q.get("should"));
        if (should.isEmpty()) {
            return true;
        }
        // minimum_should_match is not read, though the server honours it when given; without it,
        // the defaults here match the server's: one should clause when there is no must or filter,
        // none otherwise.
        int minimum = clauses(q.get("must")).isEmpty() && clauses(q.get("filter")).isEmpty() ? 1 : 0;
        int matched = 0;
        for (JsonNode sub : should) {
            if (eval(sub, ctx)) {
                matched++;
            }
        }
        return matched >= minimum;
    }

    private static List<JsonNode> clauses(JsonNode node) {
        List<JsonNode> result = new ArrayList<>();
        if (node == null || node.isNull()) {
            return result;
        }
        if (node.isArray()) {
            node.forEach(result::add);
        } else {
            result.add(node);
        }
        return result;
    }

    /** The elements of the nested path that the inner query matches, by offset. */
    private Map<Integer, JsonNode> matchingNested(JsonNode q, Ctx ctx) {
        // The path is not checked against the mapping, while the server fails a nested query whose
        // path is not mapped as nested. Also, the server finds nothing when a nested field is
        // queried without a nested query, whereas leaves here reaches such fields from the top.
        String path = q.get("path").asText();
        Map<Integer, JsonNode> matched = new LinkedHashMap<>();
        List<JsonNode> elements = new ArrayList<>();
        for (JsonNode node : nodesAt(path, ctx)) {
            if (node.isArray()) {
                node.forEach(elements::add);
            } else if (node.isObject()) {
                elements.add(node);
            }
        }
        for (int i = 0; i < elements.size(); i++) {
            if (!elements.get(i).isObject()) {
                continue;
            }
            Map<String, JsonNode> bound = new HashMap<>(ctx.bound);
            bound.put(path, elements.get(i));
            if (eval(q.get("query"), new Ctx(ctx.index, ctx.doc, bound))) {
                matched.put(i, elements.get(i));
            }
        }
        return matched;
    }

    private static void collectInnerHitQueries(JsonNode query, List<JsonNode> result) {
        if (query == null || !query.isContainerNode()) {
            return;
        }
        if (query.isObject() && query.has("nested") && query.get("nested").has("inner_hits")) {
            result.add(query.get("nested"));
        }
        query.forEach(child -> collectInnerHitQueries(child, result));
    }

    private ObjectNode innerHits(List<JsonNode> nestedQueries, Index index, Doc doc) {
        ObjectNode result = NODES.objectNode();
        for (JsonNode nested : nestedQueries) {
            JsonNode options = nested.get("inner_hits");
            String path = nested.get("path").asText();
            String name = options.has("name") ? options.get("name").asText() : path;
            int size = options.has("size") ? options.get("size").asInt() : 3;
            Map<Integer, JsonNode> matched = matchingNested(nested, new Ctx(index, doc, new HashMap<>()));
            ObjectNode hits = result.has(name) ? (ObjectNode) result.get(name).get("hits") : result.putObject(name).putObject("hits");
            ArrayNode list = hits.has("hits") ? (ArrayNode) hits.get("hits") : NODES.arrayNode();
            for (Map.Entry<Integer, JsonNode> element : matched.entrySet()) {
                if (list.size() >= size) {
                    break;
                }
                boolean seen = false;
                for (JsonNode existing : list) {
                    seen |= existing.get("_nested").get("offset").asInt() == element.getKey();
                }
                if (seen) {
                    continue;
                }
                ObjectNode hit = list.addObject().put("_index", index.name).put("_id", doc.id);
                hit.putObject("_nested").put("field", path).put("offset", element.getKey());
                hit.put("_score", 1.0);
                JsonNode source = filterSource(element.getValue(), options.get("_source"), path + ".");
                if (source != null) {
                    hit.set("_source", source);
                }
            }
            hits.putObject("total").put("value", list.size()).put("relation", "eq");
            if (list.isEmpty()) {
                hits.putNull("max_score");
            } else {
                hits.put("max_score", 1.0);
            }
            hits.set("hits", list);
        }
        return result;
    }

    private static final String[] SUBFIELDS = {".keyword_extra", ".keyword", ".normalized"};

    /** term, match, wildcard and range on one field: any value of the field satisfying it is enough. */
    private boolean evalField(String kind, String field, JsonNode spec, Ctx ctx) {
        String subfield = "";
        String base = field;
        for (String suffix : SUBFIELDS) {
            if (field.endsWith(suffix)) {
                subfield = suffix;
                base = field.substring(0, field.length() - suffix.length());
                break;
            }
        }
        boolean keywordMapped = subfield.isEmpty() && "keyword".equals(mappedType(ctx.index, base));
        List<JsonNode> values = leaves(base, ctx);
        switch (kind) {
            case "range":
                for (JsonNode value : values) {
                    if (inRange(value, spec)) {
                        return true;
                    }
                }
                return false;
            case "term": {
                JsonNode wanted = spec.isObject() ? spec.get("value") : spec;
                boolean ignoreCase = spec.isObject() && spec.path("case_insensitive").asBoolean(false);
                for (JsonNode value : values) {
                    if (value.isTextual() && subfield.isEmpty() && !keywordMapped) {
                        // text field: the term must be one of the analysed (lower-cased) words
                        for (String word : words(value.asText())) {
                            if (ignoreCase ? word.equalsIgnoreCase(wanted.asText()) : word.equals(wanted.asText())) {
                                return true;
                            }
                        }
                    } else if (value.isTextual()) {
                        String indexed = indexedKeyword(value.asText(), subfield);
                        if (indexed != null && (ignoreCase ? indexed.equalsIgnoreCase(wanted.asText()) : indexed.equals(wanted.asText()))) {
                            return true;
                        }
                    } else if (sameValue(value, wanted)) {
                        return true;
                    }
                }
                return false;
            }
            case "match": {
                // the program sends match with operator "and" only
                JsonNode wanted = spec.get("query");
                if (!subfield.isEmpty() || keywordMapped) {
                    for (JsonNode value : values) {
                        String indexed = value.isTextual() ? indexedKeyword(value.asText(), subfield) : value.asText();
                        String query = ".normalized".equals(subfield) ? wanted.asText().toUpperCase() : wanted.asText();
                        if (query.equals(indexed)) {
                            return true;
                        }
                    }
                    return false;
                }
                List<String> queryWords = words(wanted.asText());
                List<String> fieldWords = new ArrayList<>();
                for (JsonNode value : values) {
                    if (value.isTextual()) {
                        fieldWords.addAll(words(value.asText()));
                    } else if (sameValue(value, wanted)) {
                        return true;
                    }
                }
                if (queryWords.isEmpty()) {
                    return false;
                }
                // Every query word must occur, as with operator and; under the server's default
                // operator, or, one word suffices.
                return fieldWords.containsAll(queryWords);
            }
            case "wildcard": {
                String pattern = spec.get("wildcard").asText();
                boolean ignoreCase = spec.path("case_insensitive").asBoolean(false);
                // Only * is a wildcard here, so "?" matches itself, where the server's wildcard
                // query takes it as any single character.
                Pattern regex = ignoreCase
                        ? Pattern.compile(glob(pattern).pattern(), Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                        : glob(pattern);
                for (JsonNode value : values) {
                    List<String> indexed = new ArrayList<>();
                    if (value.isTextual() && subfield.isEmpty() && !keywordMapped) {
                        indexed.addAll(words(value.asText()));
                    } else {
                        String keyword = value.isTextual() ? indexedKeyword(value.asText(), subfield) : value.asText();
                        if (keyword != null) {
                            indexed.add(keyword);
                        }
                    }
                    for (String token : indexed) {
                        if (regex.matcher(token).matches()) {
                            return true;
                        }
                    }
                }
                return false;
            }
            default:
                return false;
        }
    }

    /** What a keyword-like subfield holds for a string: the whole value; upper-cased for ".normalized"; none over 256. */
    private static String indexedKeyword(String value, String subfield) {
        if (".normalized".equals(subfield)) {
            return value.toUpperCase();
        }
        if (".keyword".equals(subfield) && value.length() > 256) {
            return null;
        }
        return value;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        // Splitting at every character that is not a letter, digit or underscore differs from the
        // standard tokenizer, which keeps, for example, "don't" and "3.14" as single tokens.
        for (String word : text.toLowerCase().split("[^\\p{L}\\p{N}_]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    private static boolean sameValue(JsonNode value, JsonNode wanted) {
        if (value.isNumber() || wanted.isNumber()) {
            Double a = number(value);
            Double b = number(wanted);
            return a != null && a.equals(b);
        }
        return value.asText().equals(wanted.asText());
    }

    /**
     * The range options format and time_zone are not read, and date math such as now-1d is not
     * parsed. Such a limit compares as text against text values and fails against numbers.
     */
    private static boolean inRange(JsonNode value, JsonNode spec) {
        for (String bound : new String[]{"gt", "gte", "lt", "lte"}) {
            JsonNode limit = spec.get(bound);
            if (limit == null || limit.isNull()) {
                continue;
            }
            int cmp = compareValues(value, limit);
            if (cmp == Integer.MIN_VALUE) {
                return false;
            }
            boolean ok = switch (bound) {
                case "gt" -> cmp > 0;
                case "gte" -> cmp >= 0;
                case "lt" -> cmp < 0;
                default -> cmp <= 0;
            };
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Numbers (dates as epoch millis or ISO text) compare as numbers, else as text; MIN_VALUE when not comparable. */
    private static int compareValues(JsonNode value, JsonNode limit) {
        Double a = number(value);
        Double b = number(limit);
        if (a != null && b != null) {
            return Double.compare(a, b);
        }
        if (value.isTextual() && limit.isTextual()) {
            return value.asText().compareTo(limit.asText());
        }
        return Integer.MIN_VALUE;
    }

    private static Double number(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isNumber()) {
            return node.asDouble();
        }
        if (node.isBoolean()) {
            return null;
        }
        String text = node.asText().trim();
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            // a date
        }
        try {
            return (double) OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            // next form
        }
        try {
            return (double) Instant.parse(text).toEpochMilli();
        } catch (RuntimeException e) {
            // next form
        }
        try {
            return (double) java.time.LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException e) {
            // next form
        }
        try {
            return (double) LocalDate.parse(text).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String mappedType(Index index, String field) {
        JsonNode at = index.mappings.path("properties");
        String[] keys = field.split("\\.");
        for (int i = 0; i < keys.length; i++) {
            at = at.path(keys[i]);
            if (i < keys.length - 1) {
                at = at.path("properties");
            }
        }
        return at.path("type").asText(null);
    }

    /** The nodes at a dotted path: from the bound nested object when the path is under it, arrays flattened. */
    private static List<JsonNode> nodesAt(String field, Ctx ctx) {
        JsonNode start = ctx.doc.source;
        String rest = field;
        String bestPath = null;
        for (String path : ctx.bound.keySet()) {
            if (field.startsWith(path + ".") && (bestPath == null || path.length() > bestPath.length())) {
                bestPath = path;
            }
        }
        if (bestPath != null) {
            start = ctx.bound.get(bestPath);
            rest = field.substring(bestPath.length() + 1);
        }
        List<JsonNode> result = new ArrayList<>();
        walk(start, rest.split("\\."), 0, result);
        return result;
    }

    private static void walk(JsonNode node, String[] keys, int from, List<JsonNode> result) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return;
        }
        if (from == keys.length) {
            result.add(node);
            return;
        }
        if (node.isArray()) {
            node.forEach(element -> walk(element, keys, from, result));
            return;
        }
        if (!node.isObject()) {
            return;
        }
        // a source key may itself hold dots ("a.b"), as the server accepts
        for (int to = from + 1; to <= keys.length; to++) {
            String key = String.join(".", Arrays.copyOfRange(keys, from, to));
            if (node.has(key)) {
                walk(node.get(key), keys, to, result);
            }
        }
    }

    /** The leaf values of a field (arrays flattened, nulls dropped; an object stands for all leaves under it). */
    private static List<JsonNode> leaves(String field, Ctx ctx) {
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode node : nodesAt(field, ctx)) {
            addLeaves(node, result);
        }
        return result;
    }

    private static void addLeaves(JsonNode node, List<JsonNode> result) {
        if (node == null || node.isNull()) {
            return;
        }
        if (node.isContainerNode()) {
            node.forEach(child -> addLeaves(child, result));
        } else {
            result.add(node);
        }
    }

    // ---------------------------------------------------------------- sort and source

    private static class SortField {
        String field;
        boolean asc = true;
        boolean missingFirst;
        boolean keyword;

        /** The sort value of a document: min of its values for asc, max for desc; null when it has none. */
        Object key(Doc doc) {
            if (field.equals("_id")) {
                return doc.id;
            }
            String base = field;
            for (String suffix : SUBFIELDS) {
                if (field.endsWith(suffix)) {
                    base = field.substring(0, field.length() - suffix.length());
                    break;
                }
            }
            List<JsonNode> values = leaves(base, new Ctx(null, doc, new HashMap<>()));
            Object best = null;
            for (JsonNode value : values) {
                Object key;
                if (keyword) {
                    key = value.asText();
                } else {
                    key = number(value);
                }
                if (key == null) {
                    continue;
                }
                if (best == null || (asc ? compare(key, best) < 0 : compare(key, best) > 0)) {
                    best = key;
                }
            }
            return best;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        return ((Comparable) a).compareTo(b);
    }

    private static List<SortField> sortFields(JsonNode sort) {
        List<SortField> result = new ArrayList<>();
        for (JsonNode option : clauses(sort)) {
            // the program's client sends field sorts: {"field": {"order", "missing", "unmapped_type", "numeric_type", "nested"}}
            SortField sortField = new SortField();
            Map.Entry<String, JsonNode> entry = option.fields().next();
            sortField.field = entry.getKey();
            JsonNode spec = entry.getValue();
            sortField.asc = !spec.path("order").asText("asc").equalsIgnoreCase("desc");
            // Only "_first" is honoured. Any other missing value puts documents without a value
            // last, including a custom replacement value, which the server would sort by.
            sortField.missingFirst = "_first".equals(spec.path("missing").asText("_last"));
            sortField.keyword = !spec.has("numeric_type") && !"long".equals(spec.path("unmapped_type").asText());
            if (sortField.field.contains(".keyword") || sortField.field.endsWith(".normalized")) {
                sortField.keyword = true;
            }
            result.add(sortField);
        }
        return result;
    }

    private static int compareKeys(Object[] a, Object[] b, List<SortField> sorts) {
        for (int i = 0; i < sorts.size(); i++) {
            SortField sort = sorts.get(i);
            Object x = a[i];
            Object y = b[i];
            int cmp;
            if (x == null && y == null) {
                cmp = 0;
            } else if (x == null) {
                cmp = sort.missingFirst ? -1 : 1;
            } else if (y == null) {
                cmp = sort.missingFirst ? 1 : -1;
            } else if (x.getClass() != y.getClass()) {
                cmp = x.toString().compareTo(y.toString());
                cmp = sort.asc ? cmp : -cmp;
            } else {
                cmp = compare(x, y);
                cmp = sort.asc ? cmp : -cmp;
            }
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /**
     * _source filtering: false gives no source; {"includes": [...]} keeps the named paths
     * (* patterns allowed); none given keeps everything. prefix is the path of the node (for nested inner hits).
     */
    private static JsonNode filterSource(JsonNode source, JsonNode spec, String prefix) {
        if (spec == null || spec.isNull()) {
            return source.deepCopy();
        }
        if (spec.isBoolean()) {
            return spec.asBoolean() ? source.deepCopy() : null;
        }
        // The array or string shorthand ("_source": ["a", "b"]) has no includes key, so the whole
        // source comes back here, and excludes is not read; the server accepts both.
        List<String> includes = new ArrayList<>();
        clauses(spec.get("includes")).forEach(include -> includes.add(include.asText()));
        if (includes.isEmpty()) {
            return source.deepCopy();
        }
        JsonNode filtered = keep(source, prefix, includes);
        return filtered == null ? NODES.objectNode() : filtered;
    }

    private static JsonNode keep(JsonNode node, String path, List<String> includes) {
        if (node.isArray()) {
            ArrayNode result = NODES.arrayNode();
            for (JsonNode element : node) {
                JsonNode kept = element.isObject() ? keep(element, path, includes) : element;
                if (kept != null) {
                    result.add(kept);
                }
            }
            return result.isEmpty() ? null : result;
        }
        if (!node.isObject()) {
            return node;
        }
        ObjectNode result = NODES.objectNode();
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            String fieldPath = path + field.getKey();
            boolean whole = includes.stream().anyMatch(include -> glob(include).matcher(fieldPath).matches());
            if (whole) {
                result.set(field.getKey(), field.getValue().deepCopy());
            } else if (includes.stream().anyMatch(include -> include.startsWith(fieldPath + ".") || include.startsWith("*")
                    || (include.contains("*") && fieldPath.startsWith(include.substring(0, include.indexOf('*'))))
                    || (include.contains("*") && include.substring(0, include.indexOf('*')).startsWith(fieldPath + ".")))) {
                JsonNode kept = field.getValue().isContainerNode() ? keep(field.getValue(), fieldPath + ".", includes) : null;
                if (kept != null) {
                    result.set(field.getKey(), kept);
                }
            }
        }
        return result.isEmpty() ? null : result;
    }
}

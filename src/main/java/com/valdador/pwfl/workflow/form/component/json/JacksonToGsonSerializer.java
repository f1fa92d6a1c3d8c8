/*
 * Converts a Jackson JsonNode tree into an equivalent Gson JsonElement tree so Gson can write
 * values that hold Jackson nodes. serialize ignores the type and context and delegates to convert,
 * which recurses through arrays and objects and turns each leaf into a Gson primitive or JsonNull.
 */
package com.valdador.pwfl.workflow.form.component.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Iterator;

public class JacksonToGsonSerializer implements JsonSerializer<JsonNode> {

    /**
     * The serializer keeps no state, so this one shared instance can be registered wherever it is
     * needed.
     */
    public static final JacksonToGsonSerializer INSTANCE = new JacksonToGsonSerializer();

    @Override
    public JsonElement serialize(JsonNode src, Type typeOfSrc, JsonSerializationContext context) {
        return convert(src);
    }

    private JsonElement convert(JsonNode node) {
        // This check must come first: a null node is also a value node but matches none of the
        // typed branches below.
        if (node.isNull()) {
            return JsonNull.INSTANCE;
        }

        // Value nodes of other kinds, such as binary nodes, match no branch here and end at the
        // exception below.
        if (node.isValueNode()) {
            if (node.isTextual()) {
                return new JsonPrimitive(node.asText());
            }
            if (node.isBoolean()) {
                return new JsonPrimitive(node.asBoolean());
            }
            // Integers are widened to long, so an int node 5 becomes the primitive 5L.
            if (node.isIntegralNumber()) {
                return new JsonPrimitive(node.asLong());
            }
            if (node.isFloatingPointNumber()) {
                return new JsonPrimitive(node.asDouble());
            }
        }

        if (node.isArray()) {
            JsonArray array = new JsonArray();
            for (Iterator<JsonNode> iterator = node.iterator(); iterator.hasNext();) {
                JsonNode item = iterator.next();
                array.add(convert(item));
            }
            return array;
        }

        if (node.isObject()) {
            JsonObject object = new JsonObject();
            // Fields are added in Jackson's iteration order, and each value is converted
            // recursively.
            for (Iterator<String> fields = node.fieldNames(); fields.hasNext();) {
                String field = fields.next();
                object.add(field, convert(node.get(field)));
            }
            return object;
        }

        throw new IllegalStateException("Unknown JSON node type: " + node);
    }
}

/*
 * Rebuilds a Jackson JSON tree as an equivalent Gson tree, so a Gson instance with this serializer
 * registered can write Jackson nodes. serialize ignores the declared type and context and hands
 * the node to the recursive convert. The class holds no state, so the shared INSTANCE can serve
 * every call.
 */
package com.valdador.pwfl.workflow.form.action.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Iterator;

/**
 * Serializes a Jackson {@link com.fasterxml.jackson.databind.JsonNode} as a Gson
 * {@link com.google.gson.JsonElement}.
 */
public class JacksonToGsonSerializer implements JsonSerializer<JsonNode> {

    public static final JacksonToGsonSerializer INSTANCE = new JacksonToGsonSerializer();

    @Override
    public JsonElement serialize(com.fasterxml.jackson.databind.JsonNode src, Type typeOfSrc, JsonSerializationContext context) {
        return convert(src);
    }

    private JsonElement convert(com.fasterxml.jackson.databind.JsonNode node) {
        if (node.isNull()) {
            return com.google.gson.JsonNull.INSTANCE;
        }
        // Value nodes of other kinds, such as binary ones, match none of these checks and reach
        // the exception below.
        if (node.isValueNode()) {
            if (node.isTextual()) {
                return new JsonPrimitive(node.asText());
            }
            if (node.isBoolean()) {
                return new JsonPrimitive(node.asBoolean());
            }
            // Integral numbers become long and all other numbers double, so a value of 1 is
            // written as 1 rather than 1.0.
            if (node.isIntegralNumber()) {
                return new JsonPrimitive(node.asLong());
            }
            if (node.isFloatingPointNumber()) {
                return new JsonPrimitive(node.asDouble());
            }
        }
        if (node.isArray()) {
            var array = new JsonArray();
            for (com.fasterxml.jackson.databind.JsonNode item : node) {
                array.add(convert(item));
            }
            return array;
        }
        if (node.isObject()) {
            var object = new JsonObject();
            // Fields are copied in the order Jackson reports their names, and each value is
            // converted recursively.
            Iterator<String> fields = node.fieldNames();
            while (fields.hasNext()) {
                String field = fields.next();
                object.add(field, convert(node.get(field)));
            }
            return object;
        }

        throw new IllegalStateException("Unknown JSON node type: " + node);
    }
}

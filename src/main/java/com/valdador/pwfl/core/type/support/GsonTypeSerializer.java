/*
 * Gson serializer that writes any Type as a plain JSON string of its name, so the output has no
 * nested object or fields.
 */
package com.valdador.pwfl.core.type.support;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.valdador.pwfl.core.type.Type;

public class GsonTypeSerializer implements JsonSerializer<Type<?>> {

    public static final GsonTypeSerializer INSTANCE = new GsonTypeSerializer();

    @Override
    public JsonElement serialize(Type<?> src, java.lang.reflect.Type typeOfSrc, JsonSerializationContext context) {
        // typeOfSrc and context go unused, and only name() reaches the output.
        return new JsonPrimitive(src.name());
    }

}

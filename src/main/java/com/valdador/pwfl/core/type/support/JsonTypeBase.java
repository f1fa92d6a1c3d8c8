package com.valdador.pwfl.core.type.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.core.type.Type;

/**
 * Base of the simple types: the value is written to JSON in its text form (or as a JSON number or
 * boolean) and read back through {@link #convert(Object)}.
 */
public abstract class JsonTypeBase<T> implements Type<T>, JsonSerializable {

    private final String name;
    private final Class<T> javaType;

    protected JsonTypeBase(String name, Class<T> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Class<T> javaType() {
        return javaType;
    }

    /**
     * Message key of the type's display name.
     */
    public String translationKey() {
        return "type." + name;
    }

    @Override
    public boolean isInstance(Object value) {
        return javaType.isInstance(value);
    }

    @Override
    public T defaultValue() {
        return null;
    }

    @Override
    public Object serializeJson(Object value) {
        if (value == null) {
            return null;
        }
        T converted = convert(value);
        if (converted instanceof Number || converted instanceof Boolean) {
            return converted;
        }
        return converted.toString();
    }

    @Override
    public Object deserializeJson(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isNumber()) {
            return convert(node.numberValue());
        }
        if (node.isBoolean()) {
            return convert(node.booleanValue());
        }
        return convert(node.asText());
    }

    @Override
    public String toString() {
        return name;
    }

}

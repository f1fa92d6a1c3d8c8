/*
 * Models arrays of one element type and defers all per-element work to that type. The constructor
 * is package-private, so instances come from within this package. convert turns arrays,
 * collections and single values into a new array of the element Java type. JSON serialization and
 * deserialization both pass through convert and delegate element by element to the element type
 * when it is JsonSerializable.
 */
package com.valdador.pwfl.core.type;

import com.fasterxml.jackson.databind.JsonNode;
import com.valdador.pwfl.core.type.support.JsonSerializable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Array of values of one element type, e.g. "string[]".
 *
 * @param <E> Java type of the elements
 */
public class ArrayType<E> implements Type<E[]>, JsonSerializable {

    private final Type<E> elementType;
    private final Class<E[]> javaType;

    @SuppressWarnings("unchecked")
    ArrayType(Type<E> elementType) {
        this.elementType = elementType;
        this.javaType = (Class<E[]>) Array.newInstance(elementType.javaType(), 0).getClass();
    }

    public Type<E> getElementType() {
        return elementType;
    }

    @Override
    public String name() {
        return elementType.name() + "[]";
    }

    @Override
    public Class<E[]> javaType() {
        return javaType;
    }

    @Override
    public boolean isInstance(Object value) {
        return javaType.isInstance(value);
    }

    /**
     * An empty array.
     */
    @Override
    public E[] defaultValue() {
        // A new array on every call, so callers never share a mutable default.
        return newArray(0);
    }

    /**
     * Converts each element with the element type. Accepts arrays and collections; a single value
     * gives a one-element array.
     */
    @Override
    public E[] convert(Object value) {
        if (value == null) {
            return null;
        }
        // An array that is already of this type is returned as the same instance, and its elements
        // are not converted again.
        if (javaType.isInstance(value)) {
            return javaType.cast(value);
        }
        // A List of "1" and "2" gives a two-element array, with each item passed through
        // elementType.convert; a plain String is not a Collection, so it gives a one-element
        // array.
        List<Object> items = new ArrayList<>();
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else {
            items.add(value);
        }
        E[] result = newArray(items.size());
        for (int i = 0; i < result.length; i++) {
            result[i] = elementType.convert(items.get(i));
        }
        return result;
    }

    @Override
    public Object serializeJson(Object value) {
        E[] values = convert(value);
        if (values == null) {
            return null;
        }
        List<Object> json = new ArrayList<>();
        for (E element : values) {
            // Elements of a type that is not JsonSerializable go into the list unchanged.
            json.add(elementType instanceof JsonSerializable ? ((JsonSerializable) elementType).serializeJson(element) : element);
        }
        return json;
    }

    @Override
    public Object deserializeJson(JsonNode node) {
        // A JSON null or a missing node gives null, not an empty array.
        if (node == null || node.isNull()) {
            return null;
        }
        List<Object> items = new ArrayList<>();
        if (node.isArray()) {
            for (JsonNode item : node) {
                // For an element type that is not JsonSerializable, each node is read as text and
                // left for elementType.convert to parse.
                items.add(elementType instanceof JsonSerializable ? ((JsonSerializable) elementType).deserializeJson(item) : item.asText());
            }
        } else {
            items.add(elementType instanceof JsonSerializable ? ((JsonSerializable) elementType).deserializeJson(node) : node.asText());
        }
        // The list goes through convert's Collection branch, so every item also passes through
        // elementType.convert.
        return convert(items);
    }

    @SuppressWarnings("unchecked")
    private E[] newArray(int length) {
        return (E[]) Array.newInstance(elementType.javaType(), length);
    }

    @Override
    public String toString() {
        return name();
    }

}

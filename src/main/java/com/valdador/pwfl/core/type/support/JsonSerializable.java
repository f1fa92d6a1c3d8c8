package com.valdador.pwfl.core.type.support;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Type whose values have their own JSON form.
 */
public interface JsonSerializable {

    /**
     * Value in the form written to JSON.
     */
    Object serializeJson(Object value);

    /**
     * Value read back from its JSON form.
     */
    Object deserializeJson(JsonNode node);

}

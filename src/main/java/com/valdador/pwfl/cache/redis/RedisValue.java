/*
 * Envelope stored in Redis. Jackson writes each as a two-element array, such as ["val", {...}] or
 * ["opt", {...}], so the reader can tell Optional values from plain ones.
 */
package com.valdador.pwfl.cache.redis;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_ARRAY)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "val", value = RedisNonNullValue.class), // For non null values
        @JsonSubTypes.Type(name = "opt", value = RedisOptionalValue.class) // For values wrapped in Optional
})
interface RedisValue {

    Object getValue();

}

package com.valdador.pwfl.cache.redis;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.RequiredArgsConstructor;

/**
 * Class used as wrapper for object of class inside of redis cache. It stores only non nullable objects.
 * This is needed by plusworkflow, because it uses cache using {@link java.util.Optional}.
 */
@JsonTypeName("val")
@RequiredArgsConstructor
class RedisNonNullValue implements RedisValue {

    /**
     * Holds any non-Optional value. Its concrete class is recorded through default typing, and the
     * "val" tag selects this class on read.
     */
    private final Object value;

    @Override
    public Object getValue() {
        return value;
    }

}

package com.valdador.pwfl.cache.redis;

import com.fasterxml.jackson.annotation.JsonTypeName;

import lombok.RequiredArgsConstructor;

/**
 * Class used as wrapper for nullable object inside of redis cache.
 * This is needed by plusworkflow, because it uses cache using {@link java.util.Optional}.
 */
@JsonTypeName("opt")
@RequiredArgsConstructor
class RedisOptionalValue implements RedisValue {

    /**
     * May hold null, which stands for an empty Optional. The "opt" tag makes the reader return it
     * wrapped in Optional again.
     */
    private final Object value;

    @Override
    public Object getValue() {
        return value;
    }

}

/*
 * Immutable cache settings built through a Lombok builder; any field left unset stays null.
 */
package com.valdador.pwfl.config.cache;

import java.time.Duration;
import java.util.function.Function;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class CacheConfig<K, V> {

    Long maximumSize;
    Duration expireAfterWrite;
    Duration expireAfterRead;
    Function<K, V> loadFunction;

}

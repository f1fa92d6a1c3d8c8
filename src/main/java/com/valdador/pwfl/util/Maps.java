package com.valdador.pwfl.util;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Helpers for streams of map entries: mapping the key or the value of an entry, folding an entry
 * into one value, and collecting entries back into a map.
 */
public final class Maps {

    private Maps() {
    }

    /**
     * An entry that may hold null key or value.
     */
    public static <K, V> Entry<K, V> entry(K key, V value) {
        return new AbstractMap.SimpleImmutableEntry<>(key, value);
    }

    public static <K, V, K2> Function<Entry<K, V>, Entry<K2, V>> entryK(Function<? super K, ? extends K2> keyMapper) {
        return e -> entry(keyMapper.apply(e.getKey()), e.getValue());
    }

    public static <K, V, V2> Function<Entry<K, V>, Entry<K, V2>> entryV(Function<? super V, ? extends V2> valueMapper) {
        return e -> entry(e.getKey(), valueMapper.apply(e.getValue()));
    }

    public static <K, V, K2, V2> Function<Entry<K, V>, Entry<K2, V2>> entryFn(Function<? super K, ? extends K2> keyMapper,
            Function<? super V, ? extends V2> valueMapper) {
        return e -> entry(keyMapper.apply(e.getKey()), valueMapper.apply(e.getValue()));
    }

    public static <K, V, R> Function<Entry<K, V>, R> entryFold(BiFunction<? super K, ? super V, ? extends R> folder) {
        return e -> folder.apply(e.getKey(), e.getValue());
    }

    public static <K, V> Consumer<Entry<K, V>> consumeEntries(BiConsumer<? super K, ? super V> consumer) {
        return e -> consumer.accept(e.getKey(), e.getValue());
    }

    /**
     * Two entries with the same key fail with IllegalStateException.
     */
    public static <K, V> Collector<Entry<K, V>, ?, Map<K, V>> toMap() {
        return Collectors.toMap(Entry::getKey, Entry::getValue);
    }

    /**
     * Two entries with the same key are merged with the given function.
     */
    public static <K, V> Collector<Entry<K, V>, ?, Map<K, V>> toMap(BinaryOperator<V> merge) {
        return Collectors.toMap(Entry::getKey, Entry::getValue, merge);
    }

    /**
     * Like toMap, but null values are kept (a later entry of the same key wins).
     */
    public static <K, V> Collector<Entry<K, V>, ?, Map<K, V>> toNullableMap() {
        return Collector.of(HashMap::new, (map, e) -> map.put(e.getKey(), e.getValue()), (left, right) -> {
            left.putAll(right);
            return left;
        });
    }
}

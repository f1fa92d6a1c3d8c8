package com.valdador.pwfl.util;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

public final class CollectionsUtils {

    private CollectionsUtils() {
    }

    /**
     * Elements that occur more than once in the stream, each once, in order of their second
     * occurrence.
     */
    public static <T> Set<T> findDuplicates(Stream<T> stream) {
        Set<T> seen = new HashSet<>();
        Set<T> duplicates = new LinkedHashSet<>();
        stream.forEach(element -> {
            if (!seen.add(element)) {
                duplicates.add(element);
            }
        });
        return duplicates;
    }
}

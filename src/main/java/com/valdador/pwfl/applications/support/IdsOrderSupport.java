package com.valdador.pwfl.applications.support;

import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public final class IdsOrderSupport {

    private IdsOrderSupport() {
    }

    /**
     * Weryfikuje, że {@code actual} to permutacja dokładna
     * identyfikatorów z {@code expected} — w szczególności listy o różnych rozmiarach,
     * powtórzeniach, wartościach pustych lub wartościach nie z {@code expected} są niepoprawnym stanem listy.
     *
     * @return {@code true}, gdy w obu listach to ten sam zestaw identyfikatorów i duplikatów nie ma w {@code actual}
     */
    public static boolean isExactIdPermutation(List<Long> expected, List<Long> actual) {
        // Null and empty are treated alike, so null against an empty list is a permutation.
        if (CollectionUtils.isEmpty(expected) && CollectionUtils.isEmpty(actual)) {
            return true;
        }
        if (CollectionUtils.isEmpty(expected) || CollectionUtils.isEmpty(actual)) {
            return false;
        }
        if (expected.size() != actual.size()) {
            return false;
        }
        // Nulls are rejected before the set comparison, so a null in both lists never counts as a
        // match.
        if (actual.stream().anyMatch(id -> id == null)) {
            return false;
        }
        // A set smaller than the list means a repeated id, e.g. [1, 2, 2] against [1, 2, 3], which
        // passes the size check.
        if (new HashSet<>(actual).size() != actual.size()) {
            return false;
        }
        return new HashSet<>(actual).equals(new HashSet<>(expected));
    }
}

/*
 * Parses version text into its leading dotted integers and compares versions by those numbers,
 * padding the shorter list with zeros, so "4.2" equals "4.2.0" and "4.2.10-SNAPSHOT" equals
 * "4.2.10"; the trimmed text is kept only for toString.
 */
package com.valdador.plugin.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Version number of the system or a plugin, e.g. "4.2.10" or "4.2.10-SNAPSHOT"; compared by its
 * numeric parts.
 */
public final class Version implements Comparable<Version> {

    private final String text;
    private final List<Integer> numbers;

    private Version(String text, List<Integer> numbers) {
        this.text = text;
        this.numbers = numbers;
    }

    /**
     * @throws IllegalArgumentException for text that does not start with a number
     */
    public static Version parse(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Empty version");
        }
        // Cuts everything from the first '-', '+' or space, e.g. "4.2.10-SNAPSHOT" gives "4.2.10".
        String numeric = text.trim().split("[-+ ]", 2)[0];
        List<Integer> numbers = new ArrayList<>();
        for (String part : numeric.split("\\.")) {
            try {
                numbers.add(Integer.parseInt(part));
            } catch (NumberFormatException e) {
                // A non-numeric part, or one too large for an int, ends parsing and keeps the
                // numbers before it, so "4.2.x" gives [4, 2]; only a bad first part is rejected.
                if (numbers.isEmpty()) {
                    throw new IllegalArgumentException("Invalid version: " + text, e);
                }
                break;
            }
        }
        return new Version(text.trim(), numbers);
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(numbers.size(), other.numbers.size());
        for (int i = 0; i < length; i++) {
            int a = i < numbers.size() ? numbers.get(i) : 0;
            int b = i < other.numbers.size() ? other.numbers.get(i) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Version && compareTo((Version) obj) == 0;
    }

    @Override
    public int hashCode() {
        List<Integer> trimmed = new ArrayList<>(numbers);
        // Trailing zeros are dropped so versions that compare equal, like [4, 2] and [4, 2, 0],
        // hash alike, as equals requires.
        while (!trimmed.isEmpty() && trimmed.get(trimmed.size() - 1) == 0) {
            trimmed.remove(trimmed.size() - 1);
        }
        return trimmed.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }

}

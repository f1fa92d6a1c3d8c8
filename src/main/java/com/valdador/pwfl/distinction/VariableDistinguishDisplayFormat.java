/*
 * Text styles for a distinction, each paired with an alias. fromString accepts either a constant
 * name or an alias, and getTranslatedValue builds a message key from the constant name.
 */
package com.valdador.pwfl.distinction;

import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum VariableDistinguishDisplayFormat {
    NORMAL(""),
    BOLD("Wytluszczony"),
    ITALIC("Pochylony"),
    BOLD_AND_ITALIC("Wytluszczony_i_pochylony");

    @Getter
    private final String alias;

    /**
     * Tries the exact constant name first and then matches an alias ignoring case. Null or
     * unmatched input gives NORMAL. For example, "ITALIC" matches by name and "pochylony" matches
     * by alias, but "bold" fails both checks and gives NORMAL.
     */
    public static VariableDistinguishDisplayFormat fromString(String str) {
        if (str == null) {
            return NORMAL;
        }
        try {
            return VariableDistinguishDisplayFormat.valueOf(str);
        } catch (IllegalArgumentException ex) {
            return Arrays.stream(values())
                    .filter(value -> value.alias.equalsIgnoreCase(str))
                    .findFirst()
                    .orElse(NORMAL);
        }
    }

    public String getTranslatedValue() {
        // BOLD, for example, looks up "VariableDistinguishDisplayFormat_BOLD".
        return MessageHelper.getMessage("VariableDistinguishDisplayFormat_" + this.name());
    }
}

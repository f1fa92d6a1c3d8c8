/*
 * Display modes for a distinction, each paired with an alias. fromString accepts either a constant
 * name or an alias, and getTranslatedValue builds a message key from the constant name.
 */
package com.valdador.pwfl.distinction;

import com.valdador.pwfl.i18n.MessageHelper;

import java.util.Arrays;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum VariableDistinguishDisplayType {
    TEXT("Tekst"),
    ICON("Ikonka"),
    TEXT_AND_ICON("Tekst_i_ikonka");

    @Getter
    private final String alias;

    /**
     * Tries the exact constant name first and then matches an alias ignoring case. Null or
     * unmatched input gives TEXT. For example, "ikonka" gives ICON, while "icon" and "" both give
     * TEXT.
     */
    public static VariableDistinguishDisplayType fromString(String str) {
        if (str == null) {
            return TEXT;
        }
        try {
            return VariableDistinguishDisplayType.valueOf(str);
        } catch (IllegalArgumentException ex) {
            return Arrays.stream(values())
                    .filter(value -> value.alias.equalsIgnoreCase(str))
                    .findFirst()
                    .orElse(TEXT);
        }
    }

    public String getTranslatedValue() {
        // ICON, for example, looks up "VariableDistinguishDisplayType_ICON".
        return MessageHelper.getMessage("VariableDistinguishDisplayType_" + this.name());
    }
}

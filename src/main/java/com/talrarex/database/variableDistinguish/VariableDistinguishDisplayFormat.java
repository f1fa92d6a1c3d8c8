/*
 * Lists the four text display formats for a distinction, each with an alias. fromString turns
 * stored or user text into a constant, first by exact constant name and then by alias, and falls
 * back to NORMAL.
 */
package com.talrarex.database.variableDistinguish;

import com.valdador.pwfl.i18n.MessageHelper;

import java.beans.ConstructorProperties;
import java.util.Arrays;

public enum VariableDistinguishDisplayFormat {
    NORMAL(""),
    BOLD("Wytluszczony"),
    ITALIC("Pochylony"),
    BOLD_AND_ITALIC("Wytluszczony_i_pochylony");

    private String alias;

    @ConstructorProperties("alias")
    VariableDistinguishDisplayFormat(final String alias) {
        this.alias = alias;
    }

    /**
     * Null gives NORMAL. valueOf is case-sensitive, so "BOLD" maps to BOLD directly. Text that
     * fails it is matched case-insensitively against the aliases. For example, "bold" fails
     * valueOf, equals no alias and so yields NORMAL.
     */
    public static VariableDistinguishDisplayFormat fromString(String text) {
        if (text == null) {
            return NORMAL;
        }
        VariableDistinguishDisplayFormat variableDistinguishDisplayFormat;
        try {
            variableDistinguishDisplayFormat = VariableDistinguishDisplayFormat.valueOf(text);
        } catch (IllegalArgumentException e) {
            variableDistinguishDisplayFormat = Arrays.stream(VariableDistinguishDisplayFormat.values())
                    .filter(value -> value.alias.equalsIgnoreCase(text))
                    .findFirst()
                    .orElse(NORMAL);
        }
        return variableDistinguishDisplayFormat;
    }

    public String getTranslatedValue() {
        // The key is the constant name with a fixed prefix, for example ITALIC looks up
        // "VariableDistinguishDisplayFormat_ITALIC".
        return MessageHelper.getMessage("VariableDistinguishDisplayFormat_" + this.name());
    }

    public String getAlias() {
        return alias;
    }
}

/*
 * Lists the three ways a distinction can be shown, each with an alias. fromString resolves text by
 * exact constant name and then by alias, and defaults to TEXT for null or unmatched input.
 */
package com.talrarex.database.variableDistinguish;

import com.valdador.pwfl.i18n.MessageHelper;

import java.beans.ConstructorProperties;
import java.util.Arrays;

public enum VariableDistinguishDisplayType {
    TEXT("Tekst"),
    ICON("Ikonka"),
    TEXT_AND_ICON("Tekst_i_ikonka");

    private String alias;

    @ConstructorProperties("alias")
    VariableDistinguishDisplayType(final String alias) {
        this.alias = alias;
    }

    /**
     * Null gives TEXT. "ICON" matches through valueOf. "icon" fails the case-sensitive valueOf and
     * equals no alias, so it also falls back to TEXT.
     */
    public static VariableDistinguishDisplayType fromString(String text) {
        if (text == null) {
            return TEXT;
        }
        VariableDistinguishDisplayType variableDistinguishDisplayType;
        try {
            variableDistinguishDisplayType = VariableDistinguishDisplayType.valueOf(text);
        } catch (IllegalArgumentException e) {
            variableDistinguishDisplayType = Arrays.stream(VariableDistinguishDisplayType.values())
                    .filter(value -> value.alias.equalsIgnoreCase(text))
                    .findFirst()
                    .orElse(TEXT);
        }
        return variableDistinguishDisplayType;
    }

    public String getTranslatedValue() {
        // For example, TEXT_AND_ICON looks up the key
        // "VariableDistinguishDisplayType_TEXT_AND_ICON".
        return MessageHelper.getMessage("VariableDistinguishDisplayType_" + this.name());
    }

    public String getAlias() {
        return alias;
    }
}

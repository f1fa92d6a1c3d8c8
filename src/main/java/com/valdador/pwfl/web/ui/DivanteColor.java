package com.valdador.pwfl.web.ui;

import java.util.Arrays;
import java.util.List;

/**
 * Colours of the user interface palette, by CSS code and hex value (icons, dashboards, avatar
 * backgrounds).
 */
public enum DivanteColor {

    BLUE("blue", "#2a7ab0"),
    DARK_BLUE("dark-blue", "#1f3f66"),
    GREEN("green", "#3c9a5f"),
    GREEN_PALE("green-pale", "#8cc9a0"),
    ORANGE("orange", "#e07b24"),
    ORANGE_PALE("orange-pale", "#f2b77c"),
    RED("red", "#c8383a");

    private final String code;
    private final String hex;

    DivanteColor(String code, String hex) {
        this.code = code;
        this.hex = hex;
    }

    public String getCode() {
        return code;
    }

    public String getHex() {
        return hex;
    }

    /**
     * Colours dark enough to carry white initials.
     */
    public static List<DivanteColor> getColorsForAvatar() {
        return Arrays.asList(BLUE, DARK_BLUE, GREEN, ORANGE, RED);
    }

    /**
     * The colour of the code; null for null.
     *
     * @throws IllegalArgumentException for an unknown code
     */
    public static DivanteColor fromCode(String code) {
        if (code == null) {
            return null;
        }
        for (DivanteColor color : values()) {
            if (color.code.equals(code)) {
                return color;
            }
        }
        throw new IllegalArgumentException("Unknown colour: " + code);
    }
}

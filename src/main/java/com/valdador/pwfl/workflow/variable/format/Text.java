/*
 * String constants used when building and parsing display text, such as separators, pattern
 * characters and attribute markers. Lombok generates a private no-argument constructor, so the
 * class cannot be instantiated.
 */
package com.valdador.pwfl.workflow.variable.format;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class Text {

    public static final String EMPTY = "";
    public static final String SPACE = " ";
    public static final String COMA = ",";
    /**
     * Attribute value meaning no thousand separator; buildThousandSeparator maps it to the null
     * character.
     */
    public static final String NONE_XPDL = "<NONE>";
    public static final String SEMICOLON = ";";
    public static final String DOT = ".";
    /**
     * Holds a backslash followed by n, not a line break; ENTER is the real newline.
     */
    public static final String NEW_LINE = "\\n";
    public static final String AMPERSANT = "&";
    public static final String REQUIRED_SIGN = "*";
    public static final String QUESTION_SIGN = "?";
    public static final String EQUAL = "=";
    public static final String ZERO = "0";
    public static final String HASH = "#";
    public static final String PIXEL = "px";
    public static final String VALUE_IS = ": ";
    public static final String ANY_SIGN = "%";
    public static final String ROUND_BRACKET_START = "(";
    public static final String ROUND_BRACKET_STOP = ")";
    public static final String ENTER = "\n";
    public static final String CARRIAGE_RETURN_ENTER = "\r\n";
    public static final String APOSTROPHE = "'";
    public static final String KILOBYTE = "KB";
    public static final String ELLIPSIS = "...";
    public static final String NONE = "none";
    public static final String HTTP = "http";
    public static final String HTTP_POSTFIX = "http://";
    public static final String STAR = "*";
    public static final String TRUE = "true";
    public static final String UNDERSCORE = "_";
    /**
     * Value of the EXTYPE extended attribute that marks a field holding user logins.
     */
    public static final String USERNAME = "USERNAME";
    public static final String RENDER_AS_CHECKBOX = "RenderAsCheckbox";
}

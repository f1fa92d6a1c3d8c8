/*
 * Shared date and number patterns: JS and Java default date and date-time patterns, the pattern
 * used to render Date values, and DecimalFormat patterns and precisions.
 */
package com.valdador.pwfl.workflow.variable.format;

public class FormatConstants {
    public static final String DEFAULT_JS_DATE_FORMAT = "Y-m-d";
    public static final String DEFAULT_JS_DATETIME_FORMAT = "Y-m-d H:i:s";
    public static final String DEFAULT_JAVA_DATE_FORMAT = "yyyy-MM-dd";
    public static final String DEFAULT_JAVA_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String COMMENT_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String AMOUNT_DECIMAL_FORMAT = "#,##0.00";
    public static final String INTEGER_DECIMAL_FORMAT = "#,##0";
    /**
     * Number of optional fraction digits used for float fields whose attributes set no format.
     */
    public static final Integer UNLIMITED_DECIMAL_PRECISION = 11;
    public static final Integer AMOUNT_DECIMAL_PRECISION = 2;
}

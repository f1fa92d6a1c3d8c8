/*
 * Static entry point that formats a variable value for display. Semicolon-joined text is split
 * into parts, and each part, or else the whole value, goes through the DisplayValueBuilder bean.
 * Without a data field it falls back to toString.
 */
package com.valdador.pwfl.workflow.variable.format;

import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;

public class ValueFormatter {
    /**
     * Both beans are looked up once during class initialization, not on each call.
     */
    private static DisplayValueBuilder displayValueBuilder = SpringContext.getBean(DisplayValueBuilder.class);
    private static VariableTypeResolver variableTypeResolver = SpringContext.getBean(VariableTypeResolver.class);

    public static String getFormattedValue(Object value, DataField dataField) {
        if (dataField != null) {
            if (isMultipleValues(value, dataField)) {
                // A blank multi-value string becomes empty text before any per-part formatting.
                if (StringUtils.isBlank((String) value)) {
                    return Text.EMPTY;
                }
                return formatMultipleValues(dataField, (String) value);
            } else {
                return displayValueBuilder.buildDisplayValue(dataField, value);
            }
        } else {
            return value == null ? Text.EMPTY : value.toString();
        }
    }

    /**
     * Text counts as multiple when the field's resolved type is an array or the text splits into
     * more than one part. "1;2" qualifies for any type, but "1;" splits to a single part because
     * split drops trailing empty strings, so it qualifies only for array types.
     */
    private static boolean isMultipleValues(Object value, DataField dataField) {
        Type<?> type = variableTypeResolver.guessType(dataField);
        return value instanceof String &&
                (type instanceof ArrayType || ((String) value).split(Text.SEMICOLON).length > 1);
    }

    /**
     * Each part is formatted on its own as a String, so numeric parts go through string parsing,
     * and each login of a USERNAME field is resolved separately.
     */
    private static String formatMultipleValues(DataField dataField, String value) {
        return Arrays.stream(value.split(Text.SEMICOLON))
                .map(v -> displayValueBuilder.buildDisplayValue(dataField, v))
                .collect(Collectors.joining(Text.SEMICOLON));
    }
}

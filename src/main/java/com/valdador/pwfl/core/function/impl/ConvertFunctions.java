/*
 * Converts values between Boolean, Long, Double, String, Joda LocalDate and LocalDateTime, and
 * between arrays of them. Scalar conversions map a null input to a neutral result: an empty string
 * for text, zero for numbers, false for booleans, null for dates. Each array conversion streams
 * its input through the matching scalar overload, keeping length and order. The Variable overloads
 * dispatch on the variable's Types constant and cast its value. Date parsing tries a fixed list of
 * Joda patterns and keeps the first that succeeds.
 */
package com.valdador.pwfl.core.function.impl;

import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.variable.Variable;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Stream;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.jooq.tools.StringUtils;

@Functions
public class ConvertFunctions {

    @Function
    public String toString(Boolean value) {
        return toDefaultString(value);
    }

    @Function
    public String toString(Long value) {
        return toDefaultString(value);
    }

    @Function
    public String toString(Double value) {
        if (value != null){
            // Going through value.toString() rather than new BigDecimal(double) keeps the shortest
            // decimal form: 0.1 gives "0.1", not the long exact binary expansion. Stripping zeros
            // and printing plainly turns 2.50 into "2.5" and 100.0 into "100" rather than "1E+2";
            // NaN or an infinite value makes the BigDecimal constructor throw
            // NumberFormatException.
            BigDecimal bigDecimal = new BigDecimal(value.toString());
            return bigDecimal.stripTrailingZeros().toPlainString();
        }
        return "";
    }

    @Function
    public String toString(LocalDate value) {
        if (value == null) {
            return "";
        }
        return value.toString("yyyy-MM-dd");
    }

    @Function
    public String toString(LocalDateTime value) {
        if (value == null) {
            return "";
        }
        return value.toString("yyyy-MM-dd HH:mm:ss");
    }

    @Function
    public String[] toStringArray(Boolean[] array) {
        // The lambda resolves to toString(Boolean) at compile time from the element type; null
        // elements become "", but a null array makes Arrays.stream throw NullPointerException.
        return Arrays.stream(array).map(
                (value) -> toString(value)
        ).toArray(String[]::new);
    }

    @Function
    public String[] toStringArray(Long[] array) {
        return Arrays.stream(array).map((value) -> toString(value)).toArray(String[]::new);
    }

    @Function
    public String[] toStringArray(Double[] array) {
        return Arrays.stream(array).map((value) -> toString(value)).toArray(String[]::new);
    }

    @Function
    public String[] toStringArray(LocalDate[] array) {
        return Arrays.stream(array).map((value) -> toString(value)).toArray(String[]::new);
    }

    @Function
    public String[] toStringArray(LocalDateTime[] array) {
        return Arrays.stream(array).map((value) -> toString(value)).toArray(String[]::new);
    }

    @Function
    public Boolean toBoolean(String value) {
        // Boolean.valueOf returns true only for the text true in any letter case; null, "1", "yes"
        // and " true" with a leading space all give false.
        return Boolean.valueOf(value);
    }

    @Function
    public Boolean toBoolean(Long value) {
        // Any nonzero value, negative included, is true; -5 gives true and 0 gives false.
        return value != null && !value.equals(0L);
    }

    @Function
    public Boolean toBoolean(Double value) {
        // Double.equals compares bit patterns, so -0.0 is not equal to 0D and yields true, as does
        // NaN.
        return value != null && !value.equals(0D);
    }

    @Function
    public Boolean[] toBooleanArray(String[] array) {
        return Arrays.stream(array).map((value) -> toBoolean(value)).toArray(Boolean[]::new);
    }

    @Function
    public Boolean[] toBooleanArray(Long[] array) {
        return Arrays.stream(array).map((value) -> toBoolean(value)).toArray(Boolean[]::new);
    }

    @Function
    public Boolean[] toBooleanArray(Double[] array) {
        return Arrays.stream(array).map((value) -> toBoolean(value)).toArray(Boolean[]::new);
    }

    @Function
    public Long toInteger(Boolean value) {
        if (value == null){
            return 0L;
        }
        return value ? 1L : 0L;
    }

    @Function
    public Long toInteger(String value) {
        if (value == null){
            return 0L;
        }
        // Long.valueOf accepts only an optional sign and decimal digits: "42" gives 42, while
        // "1.5", "" and " 42" throw NumberFormatException; only null maps to 0.
        return Long.valueOf(value);
    }

    @Function
    public Long toInteger(Double value) {
        if (value == null){
            return 0L;
        }
        // new BigDecimal(double) keeps the exact binary value, then HALF_UP rounds halfway cases
        // away from zero: 2.5 gives 3, -2.5 gives -3, 2.4 gives 2. NaN or infinity throws
        // NumberFormatException, and values beyond the long range lose their high-order bits in
        // longValue().
        return new BigDecimal(value.doubleValue()).setScale(0, RoundingMode.HALF_UP).longValue();
    }

    @Function
    public Long[] toIntegerArray(Boolean[] array) {
        return Arrays.stream(array).map((value) -> toInteger(value)).toArray(Long[]::new);
    }

    @Function
    public Long[] toIntegerArray(String[] array) {
        return Arrays.stream(array).map((value) -> toInteger(value)).toArray(Long[]::new);
    }

    @Function
    public Long[] toIntegerArray(Double[] array) {
        return Arrays.stream(array).map((value) -> toInteger(value)).toArray(Long[]::new);
    }

    @Function
    public Double toFloat(Boolean value) {
        if (value == null){
            return 0d;
        }
        return value ? 1D : 0D;
    }

    @Function
    public Double toFloat(String value) {
        if (value == null){
            return 0d;
        }
        // Double.valueOf ignores surrounding whitespace and accepts forms such as "1e3" and "NaN";
        // an empty or non-numeric string throws NumberFormatException.
        return Double.valueOf(value);
    }

    @Function
    public Double toFloat(Long value) {
        if (value == null){
            return 0d;
        }
        return value.doubleValue();
    }

    @Function
    public Double[] toFloatArray(Boolean[] array) {
        return Arrays.stream(array).map((value) -> toFloat(value)).toArray(Double[]::new);
    }

    @Function
    public Double[] toFloatArray(Long[] array) {
        return Arrays.stream(array).map((value) -> toFloat(value)).toArray(Double[]::new);
    }

    @Function
    public Double[] toFloatArray(String[] array) {
        return Arrays.stream(array).map((value) -> toFloat(value)).toArray(Double[]::new);
    }

    @Function
    public LocalDate toDate(String value) {
        // jOOQ StringUtils.isEmpty treats null and "" as empty, giving null; a whitespace-only
        // string goes on to parsing, where every pattern fails and an exception is thrown.
        return StringUtils.isEmpty(value) ? null : convertToDate(value);
    }

    @Function
    public LocalDateTime toDateTime(String value){
        return StringUtils.isEmpty(value) ? null : convertToDateTime(value);
    }

    @Function
    public LocalDate[] toDateArray(String[] array) {
        return Arrays.stream(array).map((date) -> toDate(date)).toArray(LocalDate[]::new);
    }

    @Function
    public LocalDateTime[] toDateTimeArray(String[] array) {
        return Arrays.stream(array).map((dateTime) -> toDateTime(dateTime)).toArray(LocalDateTime[]::new);
    }

    private LocalDate convertToDate(String value) {
        // The stream is lazy, so findFirst stops at the first pattern that parses. Year-first
        // patterns come first, so input fitting both orders, such as 10.10.10, is read year first.
        return Stream.of("Y-M-d", "Y.M.d", "d-M-Y", "d.M.Y")
                .map(format -> {
                    try {
                        // Input shorter than 10 characters is parsed whole; a parse failure is
                        // caught so the next pattern gets a turn and finally the generic error
                        // is raised.
                        return LocalDate.parse(value.substring(0, Math.min(10, value.length())), DateTimeFormat.forPattern(format));
                    } catch (IllegalArgumentException | UnsupportedOperationException | IndexOutOfBoundsException ex) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .findFirst()
                .orElseThrow(
                        () -> new IllegalArgumentException("Given string cannot be converted to date: " + value)
                    );
    }

    private LocalDateTime convertToDateTime(String value) {
        // Unlike convertToDate, the whole string is parsed. The date-only patterns match only
        // input without a time part, giving midnight, and the H:m:s patterns match only input that
        // carries a full time.
        return Stream.of("Y-M-d", "Y.M.d", "d-M-Y", "d.M.Y", "Y-M-d H:m:s", "Y.M.d H:m:s", "d-M-Y H:m:s", "d.M.Y H:m:s")
                .map(format -> {
                    try {
                        return DateTimeFormat.forPattern(format).parseLocalDateTime(value);
                    } catch (IllegalArgumentException | UnsupportedOperationException | IndexOutOfBoundsException ex) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .findFirst()
                .orElseThrow(
                        () -> new IllegalArgumentException("Given string cannot be converted to datetime: " + value)
                    );
    }

    @SuppressWarnings("squid:ClassCyclomaticComplexity")
    @Function
    public String[] toStringArray(Variable variable) {
        // Types constants are compared by reference. A string array is returned as the same array,
        // while integer, float and date arrays are converted element by element; any other type
        // reaches the exception below.
        if (variable.getType() == Types.STRING_ARRAY) {
            return (String[]) variable.getValue();
        }
        if (variable.getType() == Types.INTEGER_ARRAY) {
            return toStringArray((Long[]) variable.getValue());
        }
        if (variable.getType() == Types.FLOAT_ARRAY) {
            return toStringArray((Double[]) variable.getValue());
        }
        if (variable.getType() == Types.DATE_ARRAY) {
            return toStringArray((LocalDate[]) variable.getValue());
        }
        throw new IllegalArgumentException(
                "You cannot use toStringArray function on variable with type:" + variable.getType());
    }

    @Function
    public Long[] toIntegerArray(Variable variable) {
        if (variable.getType() == Types.INTEGER_ARRAY) {
            return (Long[]) variable.getValue();
        }
        if (variable.getType() == Types.STRING_ARRAY) {
            return toIntegerArray((String[]) variable.getValue());
        }
        throw new IllegalArgumentException(
                "You cannot use toIntegerArray function on variable with type:" + variable.getType());
    }

    @Function
    public Double[] toFloatArray(Variable variable) {
        if (variable.getType() == Types.FLOAT_ARRAY) {
            return (Double[]) variable.getValue();
        }
        if (variable.getType() == Types.STRING_ARRAY) {
            return toFloatArray((String[]) variable.getValue());
        }
        throw new IllegalArgumentException(
                "You cannot use toDoubleArray function on variable with type:" + variable.getType());
    }

    @Function
    public LocalDate[] toDateArray(Variable variable) {
        if (variable.getType() == Types.DATE_ARRAY) {
            return (LocalDate[]) variable.getValue();
        }
        if (variable.getType() == Types.STRING_ARRAY) {
            // This branch uses Joda's LocalDate(Object) constructor rather than toDate, so
            // elements are read with Joda's ISO parsing instead of the four patterns tried by
            // convertToDate.
            return Arrays.stream((String[]) variable.getValue()).map(date -> new LocalDate(date)).toArray(LocalDate[]::new);
        }
        throw new IllegalArgumentException(
                "You cannot use toDateArray function on variable with type:" + variable.getType());
    }

    /**
     * Shared by the Boolean and Long overloads of toString; null gives "" and other values use
     * their own toString, so 12L gives "12".
     */
    private String toDefaultString(Object value) {
        return value != null ? value.toString() : "";
    }

}

package com.valdador.pwfl.core.type;

/**
 * Type of a value handled by functions, components and process variables.
 *
 * @param <T> Java type of the values
 */
public interface Type<T> {

    /**
     * Name of the type, e.g. "string" or "integer[]".
     */
    String name();

    /**
     * Java class of the values of this type.
     */
    Class<T> javaType();

    /**
     * Whether the value is a value of this type (null is not).
     */
    boolean isInstance(Object value);

    /**
     * Value given to a variable of this type that has none.
     */
    T defaultValue();

    /**
     * Converts the value (e.g. its text form) to a value of this type; null stays null.
     */
    T convert(Object value);

    /**
     * Reads a value of this type from the given raw value (for arrays: an array of elements).
     */
    default T read(Object value) {
        return convert(value);
    }

    /**
     * Reads the value of this type as the given Java class: a number as Long or Double, a date-time
     * as {@link java.util.Date}; the value itself when it already is one. Null stays null.
     */
    @SuppressWarnings("unchecked")
    default <R> R readAs(Object value, Class<R> target) {
        Object converted = convert(value);
        if (converted == null || target.isInstance(converted)) {
            return (R) converted;
        }
        if (converted instanceof Number) {
            Number number = (Number) converted;
            if (target == Long.class) {
                return (R) Long.valueOf(number.longValue());
            } else if (target == Double.class) {
                return (R) Double.valueOf(number.doubleValue());
            }
        }
        if (target == java.util.Date.class && converted instanceof org.joda.time.LocalDateTime) {
            return (R) ((org.joda.time.LocalDateTime) converted).toDate();
        }
        throw new IllegalArgumentException("Value [" + value + "] of type [" + name() + "] cannot be read as " + target.getName());
    }

}

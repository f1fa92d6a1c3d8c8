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

}

package com.valdador.pwfl.core.type;

/**
 * A value together with its type.
 *
 * @param <T> Java type of the value
 */
public class TypedValue<T> {

    private final T value;
    private final Type<T> type;

    public TypedValue(T value, Type<T> type) {
        this.value = value;
        this.type = type;
    }

    /**
     * A null value of the given type.
     */
    public static <T> TypedValue<T> nullValue(Type<T> type) {
        return new TypedValue<>(null, type);
    }

    public T get() {
        return value;
    }

    public Type<T> getType() {
        return type;
    }

    @Override
    public String toString() {
        return String.valueOf(get());
    }

}

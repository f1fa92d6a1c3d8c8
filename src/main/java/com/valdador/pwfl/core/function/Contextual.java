package com.valdador.pwfl.core.function;

/**
 * A value read from the context at the moment it is used, not when it was given.
 *
 * @param <T> type of the value
 */
public interface Contextual<T> {

    T get();

}

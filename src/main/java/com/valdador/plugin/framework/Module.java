package com.valdador.plugin.framework;

/**
 * A module of a plugin, giving the object it provides (e.g. a default view).
 *
 * @param <T> type of the provided object
 */
public interface Module<T> {

    /**
     * The object provided by the module, or null.
     */
    T getObject();
}

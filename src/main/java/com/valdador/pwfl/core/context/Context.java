package com.valdador.pwfl.core.context;

/**
 * A context kept for the running thread, known by its name.
 */
public interface Context {

    String name();

}

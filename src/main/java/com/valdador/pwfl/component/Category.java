package com.valdador.pwfl.component;

/**
 * Category under which components are grouped for the user.
 */
public interface Category {

    /**
     * Display name, translated.
     */
    String getName();

}

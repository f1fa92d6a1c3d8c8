package com.valdador.org.apache.struts.tiles;

/**
 * No tile definition has the asked name.
 */
public class NoSuchDefinitionException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoSuchDefinitionException(String message) {
        super(message);
    }
}

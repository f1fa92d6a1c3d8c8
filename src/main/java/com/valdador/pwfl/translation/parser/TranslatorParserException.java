package com.valdador.pwfl.translation.parser;

/**
 * Thrown when parsing file or resource with XML.
 */
public class TranslatorParserException extends RuntimeException {

    /**
     * Unchecked, so parse callers need no throws clause.
     */
    public TranslatorParserException(String message, Exception cause) {
        super(message, cause);
    }

}

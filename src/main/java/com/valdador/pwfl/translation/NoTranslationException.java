/*
 * Unchecked exception for a missing key; its message names the key, and the locale when one is
 * passed.
 */
package com.valdador.pwfl.translation;

import java.util.Locale;

/**
 * No translator holds the key (for the locale).
 */
public class NoTranslationException extends RuntimeException {

    public NoTranslationException(String key) {
        super("No translation for key [" + key + "]");
    }

    public NoTranslationException(String key, Locale locale) {
        super("No translation for key [" + key + "] and locale [" + locale + "]");
    }
}

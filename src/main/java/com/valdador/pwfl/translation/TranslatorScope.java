package com.valdador.pwfl.translation;

/**
 * Where translated messages are used: on the server or in the browser.
 */
public enum TranslatorScope {
    SERVER,
    BROWSER
}

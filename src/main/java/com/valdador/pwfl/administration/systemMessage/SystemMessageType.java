package com.valdador.pwfl.administration.systemMessage;

/**
 * How a system message is shown: in a window the user closes, or in a bar above the page.
 */
public enum SystemMessageType {
    WINDOW,
    BAR
}

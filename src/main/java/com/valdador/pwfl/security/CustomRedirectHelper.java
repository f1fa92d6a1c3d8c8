package com.valdador.pwfl.security;

/**
 * Makes the HTML of a custom redirect page safe to render.
 */
public interface CustomRedirectHelper {
}

package com.valdador.pwfl.administration.authentication.googleApi;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Outcome of testing a Google API configuration; the error message when it failed.
 */
@Getter
@AllArgsConstructor
public class GoogleApiConnectionResult {

    private final boolean success;
    private final String errorMessage;

    public static GoogleApiConnectionResult success() {
        return new GoogleApiConnectionResult(true, null);
    }

    public static GoogleApiConnectionResult error(String message) {
        return new GoogleApiConnectionResult(false, message);
    }
}

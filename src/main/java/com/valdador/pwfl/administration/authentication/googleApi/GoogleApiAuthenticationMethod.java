package com.valdador.pwfl.administration.authentication.googleApi;

/**
 * How the system signs in to Google: with a workspace service account, or on behalf of a user
 * (OAuth).
 */
public enum GoogleApiAuthenticationMethod {
    WORKSPACE,
    OAUTH
}

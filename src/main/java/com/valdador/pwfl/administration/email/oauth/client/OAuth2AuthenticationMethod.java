package com.valdador.pwfl.administration.email.oauth.client;

/**
 * How an OAuth2 client obtains tokens for a mailbox: a user signs in (authorization code), or the
 * application signs in with its own credentials (client credentials).
 */
public enum OAuth2AuthenticationMethod {
    AUTHORIZATION_CODE,
    CLIENT_CREDENTIALS
}

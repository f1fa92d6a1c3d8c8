package com.valdador.pwfl.security;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Result of an external (SSO) authentication: whether it succeeded, the user it identified and
 * the id of the authenticator that produced it.
 */
@Getter
@AllArgsConstructor
public class AuthenticationResult {

    private final boolean success;

    private final String userName;

    /** id of the external authenticator, used as the login domain id */
    private final String authenticator;
}

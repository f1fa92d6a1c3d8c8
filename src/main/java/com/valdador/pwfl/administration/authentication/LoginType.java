package com.valdador.pwfl.administration.authentication;

/**
 * How a user logs in.
 */
public enum LoginType {
    /** By a single sign-on token. */
    SSO,
    /** By an LDAP domain account. */
    LDAP,
    /** By the account kept in the system (user name and password). */
    PLUSWORKFLOW,
    /** By the universal password of the system (UNIVERSAL_PASSWORD parameter). */
    UNIVERSAL_PASSWORD
}

package com.valdador.pwfl.administration.user.authorization.mfa;

/**
 * Second login factor a user has configured: a code sent by e-mail or a TOTP authenticator app.
 */
public enum MFAMethod {
    EMAIL,
    TOTP
}

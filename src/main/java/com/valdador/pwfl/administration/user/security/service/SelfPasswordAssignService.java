/*
 * Declares the self password assignment flow: mailing an activation link, decoding the link's
 * token, and setting the password from that token.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;

public interface SelfPasswordAssignService {

    void sendEmailWithActivationLink(final User user);

    void assignPasswordForUser(final PasswordAssignToken passwordAssignToken, final String password);

    PasswordAssignToken decryptSelfAssignPasswordToken(final String token);
}

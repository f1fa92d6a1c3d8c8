/*
 * Contract for emailing a user a one-time authentication code; it may fail with I/O or mail
 * errors.
 */
package com.valdador.pwfl.administration.user.security.mfa.email;

import com.valdador.pwfl.administration.user.User;

import jakarta.mail.MessagingException;

import java.io.IOException;

public interface MFAEmailService {
    void sendEmailWithAuthenticationCode(final User user) throws IOException, MessagingException;
}

package com.valdador.pwfl.administration.email;

import jakarta.mail.MessagingException;

/**
 * Sends e-mail through the SMTP server set in the system parameters.
 */
public interface EmailService {

    void send(EmailMessage emailMessage) throws MessagingException;
}

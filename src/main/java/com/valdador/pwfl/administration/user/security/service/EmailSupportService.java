/*
 * Contract for email support around users. It resolves a locale from a user or from a locale code,
 * loads a template stream for a locale, checks that a user has an email address, validates the
 * email configuration with a checked exception, and keeps a deprecated send method.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.exception.EmailConfigurationException;

import java.io.InputStream;
import java.util.Locale;
import java.util.Map;

public interface EmailSupportService {
    Locale getUserLocale(User user);

    @Deprecated(since = "4.2", forRemoval = true)
    void sendEmail(String user, String subject, InputStream template, Map<String, String> optionMap);

    void assertEmailAddressPresent(User user);

    InputStream getEmailTemplate(String template, Locale locale);

    void validateEmailConfiguration() throws EmailConfigurationException;

    Locale resolveLocale(String localeCode);
}

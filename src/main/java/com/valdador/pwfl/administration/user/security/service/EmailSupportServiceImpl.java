/*
 * Supports the mail of the user security services. It picks the locale a user's mail is written
 * in, loads the matching HTML template from the classpath, checks that the user has an address and
 * that the SMTP settings needed for sending are present, and forwards built messages to
 * EmailService. The locale is taken from the user's language setting, then from the language field
 * of the User record, and resolveLocale then checks that value against the system's supported
 * languages. Missing pieces are reported as MissingEmailAddressException,
 * EmailConfigurationException or IllegalArgumentException.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.security.exception.EmailConfigurationException;
import com.valdador.pwfl.administration.user.security.exception.MissingEmailAddressException;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * E-mail helpers of the user security services: the recipient's locale, the localized templates
 * (classpath resources TEMPLATE_lang.html, TEMPLATE.html as fallback) and the check that sending
 * mail is configured.
 */
@Service("emailSupportService")
@Provides(EmailSupportService.class)
public class EmailSupportServiceImpl implements EmailSupportService {

    /**
     * Appended after the optional language suffix, so the template welcome resolves to
     * welcome_de.html or to welcome.html.
     */
    private static final String TEMPLATE_EXTENSION = ".html";

    @Autowired
    private SystemPropertiesBean systemProperties;

    @Autowired
    private UserSettingsService userSettingsService;

    @Autowired
    private EmailService emailService;

    /**
     * The user's language setting, else the first supported language.
     */
    @Override
    public Locale getUserLocale(User user) {
        String language = userSettingsService.getSetting(user.getUserName(), UserSettingsService.UserSetting.LANGUAGE);
        // A stored value of default counts as unset, as does a blank one, and the language field
        // of the User record is used instead.
        if (StringUtils.isBlank(language) || "default".equals(language)) {
            language = user.getLanguage();
        }
        // That field may also be blank or unsupported; resolveLocale then falls back, so a Locale
        // is returned in every case.
        return resolveLocale(language);
    }

    @Override
    @SneakyThrows
    @Deprecated(since = "4.2", forRemoval = true)
    public void sendEmail(String user, String subject, InputStream template, Map<String, String> optionMap) {
        // Sends the stream as an HTML body with optionMap as template parameters; @SneakyThrows
        // lets a checked exception from send propagate without being declared.
        emailService.send(EmailMessage.builder()
                .recipient(user)
                .subject(subject)
                .templateInputStream(template)
                .params(optionMap)
                .isHtml(true)
                .build());
    }

    @Override
    public void assertEmailAddressPresent(User user) {
        if (StringUtils.isBlank(user.getEmail())) {
            throw new MissingEmailAddressException("User [" + user.getUserName() + "] has no e-mail address");
        }
    }

    /**
     * The template in the locale's language, else the one without a language; IllegalArgumentException
     * when neither exists.
     */
    @Override
    public InputStream getEmailTemplate(String template, Locale locale) {
        if (locale != null) {
            // Per Class.getResourceAsStream, the name resolves relative to this class's package
            // unless the template starts with a slash.
            InputStream localized = getClass().getResourceAsStream(template + "_" + locale.getLanguage() + TEMPLATE_EXTENSION);
            if (localized != null) {
                return localized;
            }
        }
        InputStream fallback = getClass().getResourceAsStream(template + TEMPLATE_EXTENSION);
        if (fallback == null) {
            throw new IllegalArgumentException("E-mail template [" + template + "] not found");
        }
        return fallback;
    }

    /**
     * Mail needs an SMTP server and a sender address; with SMTP authentication also a user.
     */
    @Override
    public void validateEmailConfiguration() throws EmailConfigurationException {
        // Checks run in this order and stop at the first failure, so each call reports only one
        // missing setting.
        if (StringUtils.isBlank(systemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER))) {
            throw new EmailConfigurationException("SMTP server is not set (DefaultMailMessageHandler.SMTPMailServer)");
        }
        if (StringUtils.isBlank(systemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL))) {
            throw new EmailConfigurationException("Sender address is not set (DefaultMailMessageHandler.Email)");
        }
        // Boolean.TRUE.equals treats an unset (null) flag as false, so the SMTP user is required
        // only when authentication is switched on.
        if (Boolean.TRUE.equals(systemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH))
                && StringUtils.isBlank(systemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPUSER))) {
            throw new EmailConfigurationException("SMTP user is not set (DefaultMailMessageHandler.SMTPUser)");
        }
    }

    /**
     * The locale of a supported language code (any case); the first supported language otherwise.
     */
    @Override
    public Locale resolveLocale(String localeCode) {
        // SUPPORTED_LANGUAGES is split on semicolons, so "en;de" gives [en, de]; an unset value
        // becomes "", whose split gives one empty element, so get(0) below always has an element.
        List<String> supportedLanguages = Arrays.asList(
                StringUtils.defaultString(systemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES)).split(";"));
        // Only the lower-cased code is looked up, so "DE" matches a configured "de", but a
        // configured "De" never matches.
        if (StringUtils.isNotBlank(localeCode) && supportedLanguages.contains(localeCode.toLowerCase())) {
            return new Locale(localeCode.toLowerCase());
        }
        // With "en;de" and the code "fr" the result is en; with nothing configured the first
        // element is empty and the JVM's default locale is returned.
        return StringUtils.isNotBlank(supportedLanguages.get(0)) ? new Locale(supportedLanguages.get(0)) : Locale.getDefault();
    }
}

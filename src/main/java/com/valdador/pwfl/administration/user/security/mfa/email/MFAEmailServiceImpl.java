/*
 * Emails a user a six-digit one-time code for multi-factor login and records it in
 * MFAEmailCodeCache for later checking. It first validates the system email settings and the
 * user's address, then builds the template parameters and picks a locale. It sends the localized
 * HTML template through EmailService and caches the code under the username only after a
 * successful send, so a failed send leaves any earlier cached code untouched.
 */
package com.valdador.pwfl.administration.user.security.mfa.email;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.security.exception.EmailConfigurationException;
import com.valdador.pwfl.administration.user.security.service.EmailSupportService;
import com.valdador.pwfl.i18n.MessageHelperBean;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class MFAEmailServiceImpl implements MFAEmailService {

    private final EmailSupportService emailSupportService;
    private final MFAEmailCodeCache mfaEmailCodeCache;
    private final UserSettingsService userSettingsService;
    private final MessageHelperBean messageHelperBean;
    private final EmailService emailService;

    private static final String PATH = "/templates/twoFactorAuthentication";

    @Override
    public void sendEmailWithAuthenticationCode(final User user) throws IOException, MessagingException {
        try {
            emailSupportService.validateEmailConfiguration();
        }catch (EmailConfigurationException e) {
            log.warn("MFA email method configurartion for user " + user.getUserName() + " was not created due to a incorrect email configuration in system parameters.");
            throw e;
        }

        emailSupportService.assertEmailAddressPresent(user);

        final String email = user.getEmail();
        final String code = generateCode();

        final HashMap<String, String> emailParams = new HashMap<>();
        emailParams.put("@login@", user.getUserName());
        emailParams.put("@email@", email);
        emailParams.put("@fullname@", user.getFullName());
        emailParams.put("@code@", code);
        // Keys are @-wrapped placeholder names filled into the template; the expiry is read from
        // the cache so the stated minutes match the code's real lifetime.
        emailParams.put("@expirationTime@", String.valueOf(mfaEmailCodeCache.getExpirationTimeInMinutes()));

        final String locale = userSettingsService.getSetting(user.getUserName(), UserSettingsService.UserSetting.LANGUAGE);
        // A non-blank LANGUAGE user setting wins and is used directly as the locale tag; otherwise
        // the locale is resolved from the user's language field.
        final Locale userLocale = StringUtils.isBlank(locale) ? emailSupportService.resolveLocale(user.getLanguage()) : new Locale(locale);

        // try-with-resources closes the template stream after sending, even when send throws.
        try (final InputStream emailTemplate = emailSupportService.getEmailTemplate(PATH, userLocale)) {

            final EmailMessage emailMessage = EmailMessage.builder()
                    .recipient(email)
                    .subject(messageHelperBean.getOptionalMessage("MFA_Authentication_code", userLocale))
                    .templateInputStream(emailTemplate)
                    .params(emailParams)
                    .isHtml(true)
                    .build();

            emailService.send(emailMessage);
            log.info("2FA code email sent to {} for user {}", email, user.getUserName());
        }

        mfaEmailCodeCache.cacheCodeForUser(user.getUserName(),code);
    }

    private String generateCode() {
        final SecureRandom random = new SecureRandom();
        // nextInt(1000000) yields 0 to 999999, and %06d left-pads with zeros, so 4217 becomes
        // "004217" and every code has six digits.
        int code = random.nextInt(1000000);
        return String.format("%06d", code);
    }
}

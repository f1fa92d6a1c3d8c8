/*
 * Lets a newly created user set their own password through an emailed link.
 * sendEmailWithActivationLink builds the link around an encrypted JSON token that holds the user
 * id and the creation time in epoch milliseconds. When the link is used,
 * decryptSelfAssignPasswordToken turns the token back into a PasswordAssignToken.
 * assignPasswordForUser checks that token before changing the password. The system parameter
 * SELF_PASSWORD_ASSIGN_LINK_EXPIRATION_TIME is both shown in the email and used as the number of
 * hours the link stays valid.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.security.exception.PasswordAlreadyAssignedException;
import com.valdador.pwfl.administration.user.security.exception.SelfAssignPasswordLinkExpiredException;
import com.valdador.pwfl.i18n.MessageHelper;

import java.io.InputStream;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class SelfPasswordAssignServiceImpl implements SelfPasswordAssignService {

    @Autowired
    private UserService userService;
    @Autowired
    private EmailSupportService emailSupportService;
    @Autowired
    private BlockedUserService blockedUserService;
    @Autowired
    private EmailService emailService;
    @Autowired
    private SystemPropertiesHelper systemPropertiesHelper;
    @Autowired
    private UserSettingsService userSettingsService;

    /**
     * One shared Jackson mapper serializes the token body before encryption and parses it after
     * decryption, so both directions use the same settings.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final String PATH = "/templates/selfPasswordAssignment";


    @Override
    @SneakyThrows
    public void sendEmailWithActivationLink(final User user) {
        // Checked before any email parameters are built or a token is generated.
        emailSupportService.assertEmailAddressPresent(user);
        String email = user.getEmail();
        HashMap<String, String> emailParams = new HashMap<>();
        String userName = user.getUserName();
        emailParams.put("@login@", userName);
        emailParams.put("@email@", email);
        emailParams.put("@fullname@", user.getFullName());
        emailParams.put("@expirationTime@", String.valueOf(SystemProperties.getLong(DefinedSystemParameter.SELF_PASSWORD_ASSIGN_LINK_EXPIRATION_TIME)));
        emailParams.put("@link@", generateSelfPasswordAssignUrl(user.getObjectId()));
        String locale = userSettingsService.getSetting(user.getUserName(), UserSettingsService.UserSetting.LANGUAGE);
        // The LANGUAGE user setting wins when it holds text. A null, empty or whitespace-only
        // setting falls back to the locale resolved from the user's language field.
        Locale userLocale = StringUtils.isBlank(locale) ? emailSupportService.resolveLocale(user.getLanguage()) : new Locale(locale);
        try (InputStream emailTemplate = emailSupportService.getEmailTemplate(PATH, userLocale)) {
            EmailMessage emailMessage = EmailMessage.builder()
                    .recipient(email)
                    .subject(MessageHelper.getMessage("Nadanie_hasla_w_systemie_plusworkflow", userLocale))
                    .templateInputStream(emailTemplate)
                    .params(emailParams)
                    .isHtml(true)
                    .build();
            emailService.send(emailMessage);
            log.info("Activation email for user {} has been prepared", userName);
        }
    }

    @Override
    @Transactional
    public void assignPasswordForUser(final PasswordAssignToken passwordAssignToken, final String password)
            throws SelfAssignPasswordLinkExpiredException, PasswordAlreadyAssignedException, DateTimeException {
        long userId = passwordAssignToken.getUserId();
        User user = userService.getUser(userId);
        String userName = user.getUserName();
        // The flag is cleared below once a password is set. A second use of the same link
        // therefore fails here with PasswordAlreadyAssignedException, even before the link
        // expires.
        if (user.isWaitingForPasswordAssign()) {
            LocalDateTime linkTimeLimit = getLinkExpirationDateTime(passwordAssignToken.getCreationDateTimestamp());
            // Example: a token created at 10:00 with an expiration parameter of 24 is accepted
            // until just before 10:00 the next day. At or after that limit, isBefore is false and
            // the link is reported as expired.
            if (LocalDateTime.now().isBefore(linkTimeLimit)) {
                // Within one transaction, the password is set, the waiting flag is cleared and the
                // user is persisted, and then any block on the account is lifted.
                userService.changeUserPassword(userName, password);
                user.setWaitingForPasswordAssign(false);
                userService.updateUser(user);
                blockedUserService.unblockUser(user);
            } else {
                throw new SelfAssignPasswordLinkExpiredException("The password link has expired");
            }
        } else {
            throw new PasswordAlreadyAssignedException("Password was already assigned");
        }
    }

    @Override
    @SneakyThrows
    public PasswordAssignToken decryptSelfAssignPasswordToken(final String token) {
        // @SneakyThrows lets decryption and JSON parsing failures propagate as their original
        // checked exceptions without a throws clause.
        String tokenBody = TextCipher.decrypt(token);
        return mapper.readValue(tokenBody, PasswordAssignToken.class);
    }

    @SneakyThrows
    private String generateSelfPasswordAssignUrl(final long userId) {
        String httpLink = systemPropertiesHelper.prepareHttpLinkParameter();
        String servlet = "/SelfPasswordAssign.do";
        // The token text is appended as the query parameter value exactly as TextCipher returns
        // it.
        String token = "?token=" + generateSelfAssignPasswordToken(userId);
        return httpLink + servlet + token;
    }

    @SneakyThrows
    private String generateSelfAssignPasswordToken(final long userId) {
        // The creation time is taken now, so the validity window starts when the email is
        // prepared, not when it is delivered.
        PasswordAssignToken tokenBody = new PasswordAssignToken(userId, Instant.now().toEpochMilli());
        String token = mapper.writeValueAsString(tokenBody);
        return TextCipher.encrypt(token);
    }

    private LocalDateTime getLinkExpirationDateTime(final long timestamp) {
        Long linkExpirationTime = SystemProperties.getLong(DefinedSystemParameter.SELF_PASSWORD_ASSIGN_LINK_EXPIRATION_TIME);
        // Epoch milliseconds are converted to a local date-time in the JVM default zone, the same
        // zone LocalDateTime.now() uses in assignPasswordForUser, so the expiry check compares
        // values in one zone. The parameter value is added as hours.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), TimeZone.getDefault().toZoneId())
                .plusHours(linkExpirationTime);
    }

}

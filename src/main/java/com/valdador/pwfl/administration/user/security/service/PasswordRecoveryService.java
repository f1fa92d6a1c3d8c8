/*
 * Issues one-time password recovery codes and maps them back to usernames.
 * sendPasswordRecoveryEmail generates a random code and stores it in a cache, keyed by code with
 * the username as value. It then mails the code through a localized HTML template. Later, a caller
 * passes the code to findUserByCode to get the username, and to invalidateCode to retire it. The
 * cache is created once in init, after injection, and is set to expire entries 60 minutes after
 * they are written, so codes lapse even when nobody invalidates them.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.i18n.MessageHelper;

import java.io.InputStream;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class PasswordRecoveryService {

    private String PASSWORD_RECOVERY_TEMPLATE_PATH = "/templates/passwordRecoveryTemplate";
    /**
     * Minutes an entry stays in the code cache after it is written. It is read only in init, so
     * changing the field after startup does not affect the cache already built.
     */
    private Integer PASSWORD_RECOVERY_CACHE_CLEAR_TIME_MIN = 60;
    /**
     * Number of characters in each generated code. With 62 possible characters per position, 10
     * positions give 62^10 codes, about 8.4 × 10^17.
     */
    private Integer CODE_LENGTH = 10;

    @Autowired
    private CacheFactory cacheFactory;
    @Autowired
    private EmailSupportService emailSupportService;
    @Autowired
    private EmailService emailService;

    private PlusWorkflowCache<String, String> passwordRecoveryCodeToUsernameCache;

    @PostConstruct
    private void init() {
        passwordRecoveryCodeToUsernameCache = cacheFactory.createCache(SystemCacheId.PASSWORD_RECOVERY_CODE_TO_USERNAME_CACHE,
                DefaultCacheConfig.builder()
                        .expireAfterWrite(Duration.ofMinutes(PASSWORD_RECOVERY_CACHE_CLEAR_TIME_MIN))
                        .build());
    }

    @SneakyThrows
    public void sendPasswordRecoveryEmail(User user) {
        log.info("Generating password recovery code for user {}", user.getUserName());
        // The code is stored in the cache before the email is built, so it stays resolvable until
        // it expires even if loading the template or sending the email throws.
        String uuid = generateRecoveryCode(user);

        log.info("Sending password recovery email to {} for user {}", user.getEmail(), user.getUserName());
        HashMap<String, String> emailParams = new HashMap<>();
        emailParams.put("@uuid@", uuid.toString());

        Locale locale = emailSupportService.getUserLocale(user);
        // Try-with-resources closes the template stream once send returns or throws. @SneakyThrows
        // lets checked exceptions from the template stream and sending propagate without a throws
        // clause.
        try (InputStream emailTemplate = emailSupportService.getEmailTemplate(PASSWORD_RECOVERY_TEMPLATE_PATH, locale)) {
            EmailMessage emailMessage = EmailMessage.builder()
                    .recipient(user.getEmail())
                    .subject(MessageHelper.getMessage("Resetowanie_hasla", locale))
                    .templateInputStream(emailTemplate)
                    .params(emailParams)
                    .isHtml(true)
                    .build();
            emailService.send(emailMessage);
        }
        log.info("Password recovery email for user {} has been sent", user.getUserName());
    }

    private String generateRecoveryCode(User user) {
        String uuid = generateUuid();
        passwordRecoveryCodeToUsernameCache.put(uuid, user.getUserName());
        return uuid;
    }

    private String generateUuid() {
        String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String lower = upper.toLowerCase();
        String digits = "0123456789";
        String allCharacters = upper + lower + digits;
        SecureRandom random = new SecureRandom();
        StringBuilder builder = new StringBuilder();
        // Each position draws an index from 0 to 61 over 26 uppercase letters, then 26 lowercase
        // letters, then 10 digits. For example, index 0 picks 'A', 26 picks 'a' and 52 picks '0'.
        for (int i = 0; i < CODE_LENGTH; i++) {
            int index = random.nextInt(allCharacters.length());
            char character = allCharacters.charAt(index);
            builder.append(character);
        }
        return builder.toString();
    }

    public Optional<String> findUserByCode(String uuid) {
        // Returns the username without removing the entry, so the same code keeps resolving until
        // invalidateCode is called or the entry expires.
        String username = passwordRecoveryCodeToUsernameCache.getIfPresent(uuid);
        return Optional.ofNullable(username);
    }

    public void invalidateCode(String uuid) {
        passwordRecoveryCodeToUsernameCache.invalidate(uuid);
    }
}

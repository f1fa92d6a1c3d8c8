/*
 * Lets a blocked user unblock their own account through an emailed link. sendSelfUnblockEmail
 * creates a random UUID token, mails a link containing it, and records the token in two caches.
 * One cache maps token to username and the other maps username to token; both drop entries 30
 * minutes after writing. unblock(token) finds the username through the first cache and unblocks
 * only accounts not blocked by an admin. It then removes both entries, which also lets the user
 * request a new email.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.security.domain.BlockedUser;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.DefaultCacheConfig;
import com.valdador.pwfl.i18n.MessageHelper;

import java.io.InputStream;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class SelfUnblockUserService {

    private static final String SELF_UNBLOCK_TEMPLATE_PATH = "/templates/selfUnblockTemplate";
    /**
     * Lifetime in minutes of both caches. It therefore sets how long each emailed link works and
     * how long a user must wait before another email is sent.
     */
    private static final Integer TOKEN_VALID_TIME_MIN = 30;

    @Autowired
    private BlockedUserService blockedUserService;
    @Autowired
    private EmailSupportService emailSupportService;
    @Autowired
    private UserService userService;
    @Autowired
    private EmailService emailService;
    @Autowired
    private SystemPropertiesHelper systemPropertiesHelper;
    @Autowired
    private CacheFactory cacheFactory;

    /**
     * key - token, value - username
     */
    private PlusWorkflowCache<String, String> tokenToUsernameCache;
    /**
     * key - username, value - token
     */
    private PlusWorkflowCache<String, String> usernameToTokenCache;

    @PostConstruct
    private void init() {
        // Both caches use the same expiry, so a token and its reverse entry lapse together.
        tokenToUsernameCache = cacheFactory.createCache(SystemCacheId.SELF_UNBLOCK_TOKEN_TO_USERNAME_CACHE,
                DefaultCacheConfig.builder()
                        .expireAfterWrite(Duration.ofMinutes(TOKEN_VALID_TIME_MIN))
                        .build());
        usernameToTokenCache = cacheFactory.createCache(SystemCacheId.USERNAME_TO_SELF_UNBLOCK_TOKEN_CACHE,
                DefaultCacheConfig.builder()
                        .expireAfterWrite(Duration.ofMinutes(TOKEN_VALID_TIME_MIN))
                        .build());
    }

    /**
     * synchronized makes the token check and the later cache writes run as one step per service
     * instance. Two concurrent calls for the same user therefore cannot both send an email.
     */
    @SneakyThrows
    synchronized public void sendSelfUnblockEmail(User user) {
        // zeby nie dac goscia dwa razy esode w tym samym czasie
        boolean hasValidToken = usernameToTokenCache.getIfPresent(user.getUserName()) != null;
        // Example: an email sent at 12:00 blocks further emails for that user until its entries
        // expire at 12:30, or until unblock invalidates them.
        if (!hasValidToken) {

            log.info("Generating self unblock code for user {}", user.getUserName());
            String token = UUID.randomUUID().toString();

            log.info("Sending self unblock email to {} for user {}", user.getEmail(), user.getUserName());
            HashMap<String, String> emailParams = new HashMap<>();
            emailParams.put("@unblockLink@", generateUnblockLink(token));

            Locale locale = emailSupportService.getUserLocale(user);
            try (InputStream emailTemplate = emailSupportService.getEmailTemplate(SELF_UNBLOCK_TEMPLATE_PATH, locale)) {
                EmailMessage emailMessage = EmailMessage.builder()
                        .recipient(user.getEmail())
                        .subject(MessageHelper.getMessage("Zablokowanie_konta", locale))
                        .templateInputStream(emailTemplate)
                        .params(emailParams)
                        .isHtml(true)
                        .build();
                emailService.send(emailMessage);

                // The caches are filled only after send returns. If building or sending throws,
                // nothing is recorded and a later call tries again.
                tokenToUsernameCache.put(token, user.getUserName());
                usernameToTokenCache.put(user.getUserName(), token);

                log.info("Self self unblock email for user {} has been sent", user.getUserName());

            }

        } else {
            log.warn("User {} has valid unblocking token. Email will not be send", user.getUserName());
        }
    }

    @SneakyThrows
    private String generateUnblockLink(String token) {
        // The UUID is URL-encoded as UTF-8 before it is placed in the path. A UUID string holds
        // only hex digits and hyphens, so encoding leaves it unchanged.
        String encodedToken = URLEncoder.encode(token, "UTF-8");
        String httpLink = systemPropertiesHelper.prepareHttpLinkParameter();
        return httpLink + "/api/users/unblock/" + encodedToken;
    }

    @Transactional
    public void unblock(String token) {
        String username = tokenToUsernameCache.getIfPresent(token);
        // A null or empty lookup result is rejected before any user is loaded or unblocked.
        if (StringUtils.isEmpty(username)) {
            throw new IllegalArgumentException("Cannot find valid self unblock token: " + token);
        }
        Optional<BlockedUser> optionalBlockedUser = blockedUserService.getForUser(userService.getUser(username));
        if (optionalBlockedUser.isPresent()) {
            BlockedUser blockedUser = optionalBlockedUser.get();
            // An admin block is refused and the token stays in both caches, as in the not-blocked
            // case below. Only a successful unblock invalidates both entries.
            if (blockedUser.getBlockedByAdmin()) {
                throw new IllegalArgumentException("User " + username + " is blocked by admin and cannot be self unblocked");
            } else {
                blockedUserService.unblockUser(blockedUser);
                tokenToUsernameCache.invalidate(token);
                usernameToTokenCache.invalidate(username);
            }
        } else {
            throw new RuntimeException("User " + username + " is not blocked");
        }


    }
}

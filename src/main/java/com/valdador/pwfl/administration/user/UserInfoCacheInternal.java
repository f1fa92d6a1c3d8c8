/*
 * Keeps an in-memory cache of UserInfo keyed by login and fills entries from the user service on a
 * miss. Loading fetches the user with groups, positions, their units and higher positions inside a
 * Hibernate transaction, retries with a lower-cased name when logins are not case-sensitive, and
 * adds MFA settings from the user's password policy. The cache is created in init after injection,
 * so get and clear depend on the bean having been initialized.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyResolverService;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.time.Duration;
import java.util.Arrays;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserInfoCacheInternal implements UserInfoCache {

    @Autowired
    private UserService userService;

    @Autowired
    private CacheFactory cacheFactory;

    @Autowired
    private PasswordPolicyResolverService passwordPolicyResolverService;

    private PlusWorkflowCache<String, UserInfo> cache;

    /**
     * Entries are reloaded once older than 30 seconds and expire one hour after being written;
     * clear and clearAll drop them at once.
     */
    @PostConstruct
    private void init() {
        this.cache = cacheFactory.createInMemoryCache(SystemCacheId.USER_INFO_CACHE,
                InMemoryCacheConfig.builder().refreshAfterWrite(Duration.ofSeconds(30)).expireAfterWrite(Duration.ofHours(1))
                        .ignoreRefreshWarns(true).loadFunction(key -> loadUserInfo((String) key)).build());
    }

    /**
     * Returns the UserInfoCache bean from the Spring context rather than this instance.
     */
    @Override
    public UserInfoCache get() {
        return SpringContext.getBean(UserInfoCache.class);
    }

    /**
     * A miss runs loadUserInfo, which throws UserNotFoundException for a login with no user.
     */
    @Override
    public UserInfo get(String user) {
        return cache.getUnchecked(user);
    }

    @Override
    public void clear(String... users) {
        cache.invalidateAll(Arrays.asList(users));
    }

    @Override
    public void clearAll() {
        cache.invalidateAll();
    }

    private UserInfo loadUserInfo(final String key) {
        User user = TransactionWrapper.get()
                .doInHibernateTransaction(session -> userService.getUser(key, "groups", "positions.organizationalUnit", "positions",
                        "positions.higherPosition", "positions.higherPosition.user"));
        // The retry runs only when the exact name found no user and logins are not case-sensitive.
        if (user == null && !SystemProperties.getBoolean(DefinedSystemParameter.CASE_SENSITIVE_LOGIN)) {
            String userNameWithDomain = key;
            if (userNameWithDomain.contains("/")) {
                // Only the part after the first slash is lower-cased, so "DOM/JSmith" becomes
                // "DOM/jsmith", while a name without a slash, such as "JSmith", becomes "jsmith".
                String[] loginSplit = userNameWithDomain.split("/", 2);
                userNameWithDomain = loginSplit[0] + "/" + loginSplit[1].toLowerCase();
            } else {
                userNameWithDomain = userNameWithDomain.toLowerCase();
            }
            // Copied into an effectively final variable so the lambda can capture it.
            String finalUserNameWithDomain = userNameWithDomain;
            user = TransactionWrapper.get()
                    .doInHibernateTransaction(session -> userService.getUser(finalUserNameWithDomain, "groups",
                            "positions.organizationalUnit", "positions", "positions.higherPosition", "positions.higherPosition.user"));
        }
        if (user != null) {
            UserInfo userInfo = new UserInfo(user);
            Optional<PasswordPolicyProfile> optionalProfile = passwordPolicyResolverService.getForUser(user);
            // MFA counts as required only when a policy profile exists and demands it; the user's
            // own useMfa choice is stored separately.
            boolean requireMFA = optionalProfile.isPresent() && optionalProfile.get().isRequireMFA();
            userInfo.getUserInfoMfaConfig().setUseMfa(user.isUseMfa());
            userInfo.getUserInfoMfaConfig().setRequireMFA(requireMFA);
            return userInfo;
        }
        throw new UserNotFoundException(key);
    }
}

/*
 * Stores per-user settings as name/value rows through UserDataDao and serves reads from an
 * in-memory cache keyed by username. On a cache miss, loadSettings runs inside a Hibernate
 * transaction and builds a map that holds every UserSetting name, filling in missing values from
 * DefaultUserSettingsService. Each write or delete goes to the DAO first and then invalidates that
 * user's cache entry, so the next read reloads from storage. Helpers built on getSetting turn
 * stored strings into a Locale, a page size or a Skin. Default views are gathered from registered
 * providers and legacy plugin modules, then sorted by order.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.plugin.framework.defaultView.DefaultView;
import com.valdador.plugin.framework.defaultView.DefaultViewProviderRegistry;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.ui.SkinRegistry;
import com.valdador.pwfl.web.ui.skin.Skin;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service("userSettingsService")
@Provides(UserSettingsService.class)
public class UserSettingsServiceImpl implements UserSettingsService {

    @Autowired
    private DefaultViewProviderRegistry defaultViewProviderRegistry;

    @Autowired
    private DefaultUserSettingsService defaultUserSettingsService;

    private UserDataDao dao;
    private UserService userService;
    private SkinRegistry skinRegistry;
    private TransactionWrapper transactionWrapper;
    private CacheFactory cacheFactory;
    private PlusWorkflowCache<String, Map<String, String>> settingsCache;


    @Autowired
    public void setDao(UserDataDao dao) {
        this.dao = dao;
    }

    @Autowired
    void setUserService(UserService userService) {
        this.userService = userService;
    }

    @Autowired
    void setSkinRegistry(SkinRegistry skinRegistry) {
        this.skinRegistry = skinRegistry;
    }

    @Autowired
    void setTransactionWrapper(TransactionWrapper transactionWrapper) {
        this.transactionWrapper = transactionWrapper;
    }

    @Autowired
    void setCacheFactory(CacheFactory cacheFactory) {
        this.cacheFactory = cacheFactory;
    }

    @PostConstruct
    private void initialize() {
        // Entries refresh 30 seconds after a write and expire after one hour; the load function
        // wraps loadSettings in a Hibernate transaction so the DAO read has a session whenever the
        // cache loads a username.
        this.settingsCache = cacheFactory.createInMemoryCache(
                SystemCacheId.USER_SETTINGS_CACHE,
                InMemoryCacheConfig.builder()
                        .refreshAfterWrite(Duration.ofSeconds(30))
                        .expireAfterWrite(Duration.ofHours(1))
                        .loadFunction(
                                username -> transactionWrapper.doInHibernateTransaction(
                                        session -> loadSettings((String) username)))
                        .build()
        );
    }

    @Override
    public String getSetting(String username, UserSetting setting) {
        return getSetting(username, setting.getName());
    }

    /**
     * The cached map only holds UserSetting names, so a name outside that enum returns null even
     * if a row with that name is stored.
     */
    public String getSetting(String username, String settingName) {
        Assert.hasText(settingName,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        Assert.hasText(username,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        Map<String, String> settings = getSettings(username);
        return settings.get(settingName);
    }

    @SneakyThrows
    public Map<String, String> getSettings(String username) {
        return settingsCache.get(username);
    }

    private Map<String, String> loadSettings(String username) {
        Assert.hasText(username,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        // Rows are matched to enum names case-insensitively and the first match wins; rows whose
        // names match no UserSetting are ignored.
        List<UserData> settings = dao.get(username);
        Map<String, String> result = new HashMap<>();
        List<String> userSettingsKeys = Arrays.stream(UserSetting.values()).map(UserSetting::getName).toList();
        for (String userSettingName : userSettingsKeys) {
            String value = settings.stream()
                    .filter(setting -> setting.getFieldName().equalsIgnoreCase(userSettingName))
                    .findFirst()
                    .map(UserData::getFieldValue)
                    .orElse(null);
            // Every UserSetting name becomes a key; the value is null only when there is neither a
            // stored row nor a default.
            result.put(userSettingName, applyDefaultIfNecessary(userSettingName, value));
        }
        return result;
    }

    private String applyDefaultIfNecessary(String settingName, String settingValue) {
        // Only a missing value triggers the default, so a stored empty string is kept as it is.
        if (settingValue == null) {
            return defaultUserSettingsService.getDefaultSetting(UserSetting.fromString(settingName))
                    .orElse(settingValue);
        }
        return settingValue;
    }

    @Transactional
    public void setUserSetting(String username, UserSetting setting, String value)
            throws UserNotFoundException {
        setUserSetting(username, setting.getName(), value);
    }

    @Transactional
    public void setUserSetting(String username, String settingName, String value)
            throws UserNotFoundException {
        Assert.hasText(username,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        // The user is looked up first, so an unknown username raises UserNotFoundException and no
        // row is written.
        User user = userService.getUser(username);
        if (user == null) {
            throw new UserNotFoundException("User [" + username + "] not found");
        }
        setUserSetting(user, settingName, value);
    }

    @Override
    @Transactional
    public void setUserSetting(String username, Map<String, String> settings) throws UserNotFoundException {
        User user = userService.getUser(username);
        if (user == null) {
            throw new UserNotFoundException("User [" + username + "] not found");
        }
        // Each entry is written on its own through the per-setting overload, and each write
        // invalidates the user's cache entry.
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            setUserSetting(user, setting.getKey(), setting.getValue());
        }
    }

    @Transactional
    public void setUserSetting(User user, Map<String, String> settings) {
        // A null user raises UserNotFoundException here instead of the assertion failure that the
        // per-setting overload would give.
        if (user == null) {
            throw new UserNotFoundException("User not found");
        }
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            setUserSetting(user, setting.getKey(), setting.getValue());
        }
    }

    @Override
    @Transactional
    public void setUserSetting(User user, String settingName, String value) {
        Assert.notNull(user, "[Assertion failed] - this argument is required; it must not be null");
        Assert.hasText(settingName,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        // Works as an upsert: an existing row is updated, otherwise a new row is saved. The value
        // first passes through replaceOldValue, so the legacy dashboard key is stored as
        // "dashboard".
        UserData setting = dao.get(user.getUserName(), settingName);
        String replacedValue = replaceOldValue(settingName, value);
        if (setting != null) {
            setting.setFieldValue(replacedValue);
            dao.update(setting);
        } else {
            setting = new UserData(user, settingName, replacedValue);
            dao.save(setting);
        }
        // Without this invalidation, reads could keep returning the old cached map until the entry
        // refreshes or expires.
        settingsCache.invalidate(user.getUserName());
    }

    @Transactional
    public void deleteUserSetting(String username, UserSetting setting) {
        deleteUserSetting(username, setting.getName());
    }

    @Transactional
    public void deleteUserSetting(String username, String settingName) {
        Assert.hasText(username,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        Assert.hasText(settingName,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");

        UserData setting = dao.get(username, settingName);
        if (setting != null) {
            dao.delete(setting);
        }
        // The entry is invalidated even when no row existed, which is harmless because the next
        // read simply reloads.
        settingsCache.invalidate(username);
    }

    @Override
    @Transactional
    public void deleteUserSettings(String username) {
        Assert.hasText(username,
                "[Assertion failed] - this String argument must have text; it must not be null, empty, or blank");
        // Deletes by username alone, then drops the cached map so defaults apply on the next read.
        dao.delete(username);
        settingsCache.invalidate(username);
    }

    @Override
    public Locale getUserLocale(String username) {
        String language = getSetting(username, UserSetting.LANGUAGE);
        // A missing value or "default" returns null and leaves the fallback to callers; for
        // example "de" becomes new Locale("de").
        if ((language != null) && (!"default".equals(language))) {
            return new Locale(language);
        }
        return null;
    }

    @Override
    public int getUserPageSize(String username) {
        String pageSize = getSetting(username, UserSetting.PAGE_SIZE);
        try {
            // Integer.valueOf throws NumberFormatException for both null and non-numeric text, so
            // "50" gives 50 while null or "abc" gives 20.
            return Integer.valueOf(pageSize);
        } catch (NumberFormatException e) {
            return 20;
        }
    }

    public Skin getSkinForUser(String username) {
        if (StringUtils.isBlank(username)) {
            return getDefaultSkin();
        } else {
            String template = getSetting(username, UserSetting.TEMPLATE);
            String compactTemplateString = getSetting(username, UserSetting.COMPACT_TEMPLATE);
            // Only "compact", in any letter case, selects the compact variant; null or any other
            // value selects the regular one.
            boolean compactTemplate = "compact".equalsIgnoreCase(compactTemplateString);
            Skin skin = skinRegistry.getSkin(template, compactTemplate);
            // An unknown template/compact combination falls back to the registry's default skin.
            if (skin == null) {
                return getDefaultSkin();
            }
            return skin;
        }
    }

    public Skin getDefaultSkin() {
        return skinRegistry.getDefaultSkin();
    }

    @Override
    @Transactional
    public List<DefaultView> getDefaultUserViews(String username) {
        // Provider views come first, then legacy views are appended, and the list is sorted
        // ascending by order; the sort is stable, so ties keep that provider-first order.
        List<DefaultView> defaultViews = defaultViewProviderRegistry.getAll().stream()
                .flatMap(defaultViewProvider -> defaultViewProvider.getDefaultViewsForUser(username).stream())
                .collect(Collectors.toList());
        defaultViews.addAll(getLegacyPluginDefaultViews());
        return defaultViews.stream()
                .sorted(Comparator.comparing(DefaultView::order))
                .toList();
    }

    private List<DefaultView> getLegacyPluginDefaultViews() {
        // ModuleAccessor is fetched from the Spring context at call time, and modules whose object
        // is null are dropped.
        return SpringContext.getBean(ModuleAccessor.class).getModules(DefaultView.class).stream()
                .map(com.valdador.plugin.framework.Module::getObject)
                .filter(Objects::nonNull)
                .toList();
    }

    public String getSkinPathForUser(String username) {
        return getSkinForUser(username).getPath();
    }

    public boolean isDarkSkin(String username) {
        String skinKey = getSkinForUser(username).getKey();
        // Both the regular and the compact dark keys count as dark.
        return skinKey.equals("pwfl-dark") || skinKey.equals("pwfl-dark-compact");
    }

    public boolean isHighContrastSkin(String username) {
        String skinKey = getSkinForUser(username).getKey();
        return skinKey.equals("pwfl-high-contrast") || skinKey.equals("pwfl-high-contrast-compact");
    }

    @Override
    public void invalidateSettingsCache() {
        // Drops every user's entry, so each user's next read reloads from the DAO.
        settingsCache.invalidateAll();
    }

    // Maps the legacy dashboard plugin default view key to the current one
    private String replaceOldValue(String settingName, String value) {
        // If either the name or the value is blank, the value is returned unchanged.
        if (!(StringUtils.isBlank(settingName) || StringUtils.isBlank(value))) {
            if (settingName.equals(UserSetting.DEFAULT_VIEW.getName())
                    && value.equals("com.valdador.plugin-dashboard:default-view")) {
                return "dashboard";
            }
        }
        return value;
    }
}

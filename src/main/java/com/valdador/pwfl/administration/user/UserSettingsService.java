/*
 * Contract for per-user preferences held as name and value strings: reading one or all settings of
 * a login, writing one or many, deleting them, and derived values such as the user's locale, page
 * size, default views and skin. A setting is addressed either by the UserSetting enum or by its
 * stored name, and fromString maps a stored name back to its constant.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.plugin.framework.defaultView.DefaultView;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.web.ui.skin.Skin;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface UserSettingsService {

    /**
     * The settings a user can store, by their stored name.
     */
    enum UserSetting {
        LANGUAGE("language"),
        PAGE_SIZE("pageSize"),
        DEFAULT_VIEW("defaultView"),
        TEMPLATE("template"),
        COMPACT_TEMPLATE("compactTemplate"),
        NOTIFICATIONS("notifications"),
        TASK_AVATAR("taskAvatar"),
        VIEW_AVATAR("viewAvatar");

        /**
         * The stored name differs from the constant name (PAGE_SIZE is stored as pageSize), so
         * storage lookups must use getName rather than name().
         */
        private final String name;

        UserSetting(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * The setting with this stored name (any case), or null.
         */
        public static UserSetting fromString(String name) {
            // Linear scan over all eight constants; the match ignores case, so "PAGESIZE" finds
            // PAGE_SIZE.
            for (UserSetting setting : values()) {
                // equalsIgnoreCase is false for a null argument, so fromString(null) reaches the
                // final return instead of throwing.
                if (setting.name.equalsIgnoreCase(name)) {
                    return setting;
                }
            }
            return null;
        }
    }

    String getSetting(String username, UserSetting setting);

    String getSetting(String username, String settingName);

    Map<String, String> getSettings(String username);

    void setUserSetting(String username, UserSetting setting, String value) throws UserNotFoundException;

    void setUserSetting(String username, String settingName, String value) throws UserNotFoundException;

    void setUserSetting(String username, Map<String, String> settings) throws UserNotFoundException;

    /**
     * The only setter that takes a User object, and the only one without UserNotFoundException in
     * its signature.
     */
    void setUserSetting(User user, String settingName, String value);

    void deleteUserSettings(String username);

    Locale getUserLocale(String username);

    int getUserPageSize(String username);

    Skin getDefaultSkin();

    List<DefaultView> getDefaultUserViews(String username);

    void invalidateSettingsCache();
}

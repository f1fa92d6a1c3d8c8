/*
 * Contract for reading all default user settings as name-value strings, replacing them from a map
 * keyed by setting, and reading one default that may be absent.
 */
package com.valdador.pwfl.administration.user;

import java.util.Map;
import java.util.Optional;

public interface DefaultUserSettingsService {

    Map<String, String> getDefaultSettings();

    void saveDefaultSettings(Map<UserSettingsService.UserSetting, String> defaultSettings);

    Optional<String> getDefaultSetting(UserSettingsService.UserSetting setting);
}

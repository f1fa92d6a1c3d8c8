/*
 * Package-private persistence contract for default user settings. It loads all rows, saves and
 * deletes lists of them, and looks one up by setting, returning an Optional.
 */
package com.valdador.pwfl.administration.user;

import java.util.List;
import java.util.Optional;

interface DefaultUserSettingsDao {

    List<DefaultUserSettingsEntity> findAll();

    void saveAll(List<DefaultUserSettingsEntity> defaultUserSettings);

    void delete(List<DefaultUserSettingsEntity> defaultUserSettings);

    Optional<DefaultUserSettingsEntity> findByName(UserSettingsService.UserSetting setting);

}

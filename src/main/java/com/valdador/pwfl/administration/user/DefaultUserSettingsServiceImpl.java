/*
 * Manages the administrator-defined defaults for user settings, stored through the DAO. Saving
 * deletes the stored rows whose names match the given settings, inserts the new rows, and then
 * clears the user settings cache. Reading one setting falls back to built-in defaults when no
 * stored value is found.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.ui.SkinRegistry;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Transactional
class DefaultUserSettingsServiceImpl implements DefaultUserSettingsService {

    private static final Integer DEFAULT_PAGE_SIZE = 20;
    private static final String DEFAULT_AVATAR = "avatarWithFirstAndLastName";

    private final DefaultUserSettingsDao defaultUserSettingsDao;
    private final SkinRegistry skinRegistry;

    @Override
    public Map<String, String> getDefaultSettings() {
        // Collectors.toMap throws IllegalStateException if two rows share a field name and fails
        // on a null field value. The table must therefore hold one non-null value per name.
        return defaultUserSettingsDao.findAll()
            .stream()
            .collect(Collectors.toMap(DefaultUserSettingsEntity::getFieldName, DefaultUserSettingsEntity::getFieldValue));
    }

    @Override
    public void saveDefaultSettings(Map<UserSettingsService.UserSetting, String> defaultSettings) {
        List<DefaultUserSettingsEntity> defaultSettingsEntities = defaultSettings.entrySet()
            .stream()
            .map(entry -> new DefaultUserSettingsEntity(entry.getKey(), entry.getValue()))
            .toList();
        // Delete runs first so that each given setting ends with a single row, while settings
        // absent from the map keep their stored rows. Example: saving only PAGE_SIZE replaces just
        // that row.
        defaultUserSettingsDao.delete(defaultSettingsEntities);
        defaultUserSettingsDao.saveAll(defaultSettingsEntities);
        // The settings service is fetched from the Spring context at call time, not injected. Its
        // cache is invalidated after the write.
        UserSettingsService userSettingsService = SpringContext.getBean(UserSettingsService.class);
        userSettingsService.invalidateSettingsCache();
    }

    @Override
    public Optional<String> getDefaultSetting(UserSettingsService.UserSetting setting) {
        // A stored row with a null value also reaches the fallback, because Optional.map turns the
        // null into an empty Optional.
        String defaultValue = defaultUserSettingsDao.findByName(setting)
            .map(DefaultUserSettingsEntity::getFieldValue)
            .orElseGet(() -> getDefaultValueForMissingProperty(setting));

        return Optional.ofNullable(defaultValue);
    }

    private String getDefaultValueForMissingProperty(UserSettingsService.UserSetting setting) {
        // TEMPLATE gives the registry's default skin key, PAGE_SIZE gives "20", and both avatar
        // settings give the avatar constant. Any other setting yields null, so getDefaultSetting
        // returns an empty Optional.
        return switch (setting) {
            case TEMPLATE -> skinRegistry.getDefaultSkin().getKey();
            case PAGE_SIZE -> DEFAULT_PAGE_SIZE.toString();
            case TASK_AVATAR, VIEW_AVATAR -> DEFAULT_AVATAR;
            default -> null;
        };
    }
}

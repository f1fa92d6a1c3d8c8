/*
 * Hibernate implementation of the default-settings DAO, built on the generic operations that
 * HibernateEditableDao provides.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository
class DefaultUserSettingsDaoImpl extends HibernateEditableDao<DefaultUserSettingsEntity, Long> implements DefaultUserSettingsDao {

    @Override
    public List<DefaultUserSettingsEntity> findAll() {
        return getAll();
    }

    @Override
    public void saveAll(List<DefaultUserSettingsEntity> defaultUserSettings) {
        // Each entity is saved on its own through the inherited single-entity save.
        defaultUserSettings.forEach(this::save);
    }

    @Override
    public void delete(List<DefaultUserSettingsEntity> defaultUserSettings) {
        // Matches by field name, not by id. All stored rows are loaded, and those whose fieldName
        // equals a name in the given list are deleted. Passing new, unsaved entities therefore
        // removes the stored rows they replace.
        getAll()
            .stream()
            .filter(existingSetting -> defaultUserSettings
                .stream()
                .anyMatch(setting -> setting.getFieldName().equals(existingSetting.getFieldName())))
            .forEach(this::delete);
    }

    @Override
    public Optional<DefaultUserSettingsEntity> findByName(UserSettingsService.UserSetting setting) {
        // A null result from findOneByProperty becomes an empty Optional.
        return Optional.ofNullable(findOneByProperty("fieldName", setting.getName()));
    }
}

/*
 * Converts the share entries of a saved view between entity and DTO form: who the view is shared
 * with, whether that is a group, and at what permission level. The permission level is an enum on
 * the entity and the enum constant's name as text on the DTO.
 */
package com.valdador.pwfl.configuration.converters.view;

import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserViewSharePermissionLevel;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewProtection;

import java.util.List;
import java.util.stream.Collectors;

public class ConfigurationDtoViewProtectionConverter {

    public static List<ConfigurationDtoViewProtection> convertToDto(List<UserSearchViewProtectionTable> viewsProts){
        return viewsProts.stream()
                .map(ConfigurationDtoViewProtectionConverter::convertToDto)
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoViewProtection convertToDto(UserSearchViewProtectionTable viewsProt) {
        ConfigurationDtoViewProtection dto = new ConfigurationDtoViewProtection();
                dto.setShareUserId(viewsProt.getShareUserId());
                dto.setIsGroup(viewsProt.getIsGroup());
                // Stores the constant's name, which is the text valueOf expects in
                // convertToEntity, so the level survives a round trip unchanged; the entity must
                // carry a non-null level here.
                dto.setPermissionLevel(viewsProt.getPermissionLevel().name());
        return dto;
    }

    public static List<UserSearchViewProtectionTable> convertToEntity(List<ConfigurationDtoViewProtection> dto) {
        return dto.stream()
                .map(ConfigurationDtoViewProtectionConverter::convertToEntity)
                .collect(Collectors.toList());
    }

    public static UserSearchViewProtectionTable convertToEntity(ConfigurationDtoViewProtection dto) {
        UserSearchViewProtectionTable viewProt = new UserSearchViewProtectionTable();
        viewProt.setShareUserId(dto.getShareUserId());
        viewProt.setIsGroup(dto.getIsGroup());
        // A null level falls back to PREVIEW. Any other text must match a constant name exactly,
        // or valueOf throws IllegalArgumentException.
        viewProt.setPermissionLevel(dto.getPermissionLevel() != null ? UserViewSharePermissionLevel.valueOf(dto.getPermissionLevel()) : UserViewSharePermissionLevel.PREVIEW);
        return viewProt;
    }
}

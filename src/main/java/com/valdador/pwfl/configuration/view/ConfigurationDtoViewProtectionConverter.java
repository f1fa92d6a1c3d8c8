/*
 * Maps the share entries of a saved view between table objects and DTOs. Each entry holds a share
 * user id, a group flag and a permission level. The permission level travels as the enum
 * constant's name in the DTO and is turned back into the enum on the way in. The list methods
 * convert each element and keep its order.
 */
package com.valdador.pwfl.configuration.view;

import com.talrarex.database.UserSearchViewProtectionTable;
import com.talrarex.database.UserViewSharePermissionLevel;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewProtection;

import java.util.List;
import java.util.stream.Collectors;

class ConfigurationDtoViewProtectionConverter {

    public static List<ConfigurationDtoViewProtection> convertToDto(List<UserSearchViewProtectionTable> viewsProts) {
        return viewsProts.stream()
                .map(ConfigurationDtoViewProtectionConverter::convertToDto)
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoViewProtection convertToDto(UserSearchViewProtectionTable viewsProt) {
        ConfigurationDtoViewProtection dto = new ConfigurationDtoViewProtection();
        dto.setShareUserId(viewsProt.getShareUserId());
        dto.setIsGroup(viewsProt.getIsGroup());
        // The enum is written with name(), which valueOf reads back exactly. An entity with a null
        // permission level makes this call throw a NullPointerException.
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
        // A missing level falls back to PREVIEW. Text that names no UserViewSharePermissionLevel
        // constant, for example a lower-case form of a constant name, makes valueOf throw
        // IllegalArgumentException.
        viewProt.setPermissionLevel(dto.getPermissionLevel() != null ? UserViewSharePermissionLevel.valueOf(dto.getPermissionLevel()) : UserViewSharePermissionLevel.PREVIEW);
        return viewProt;
    }

}

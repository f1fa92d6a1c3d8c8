/*
 * Converts the global password policy profile to and from its export DTO, writing the enum choice
 * and the profile reference as plain strings.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGlobalPasswordPolicy;

public class ConfigurationDtoGlobalPasswordPolicyConverter {
    /**
     * Both references are null-checked, so a missing default profile or user profile leaves the
     * matching DTO field unset. The default profile is exported by enum constant name and the user
     * profile by its profile key.
     */
    public static ConfigurationDtoGlobalPasswordPolicy convertToDto(GlobalPasswordPolicyProfile profile) {
        ConfigurationDtoGlobalPasswordPolicy dto = new ConfigurationDtoGlobalPasswordPolicy();
        if (profile.getDefaultProfile() != null) {
            dto.setDefaultProfile(profile.getDefaultProfile().name());
        }
        if (profile.getUserProfile() != null) {
            dto.setUserProfileKey(profile.getUserProfile().getProfileKey());
        }
        return dto;
    }

    public static GlobalPasswordPolicyProfile convertToEntity(ConfigurationDtoGlobalPasswordPolicy dto) {
        GlobalPasswordPolicyProfile profile = new GlobalPasswordPolicyProfile();
        if (dto.getDefaultProfile() != null) {
            // valueOf needs the exact constant name written by convertToDto and throws
            // IllegalArgumentException for any other string. The DTO's user profile key is not
            // read here, so the returned profile carries only the default profile.
            profile.setDefaultProfile(DefaultPasswordPolicyProfile.valueOf(dto.getDefaultProfile()));
        }
        return profile;
    }
}

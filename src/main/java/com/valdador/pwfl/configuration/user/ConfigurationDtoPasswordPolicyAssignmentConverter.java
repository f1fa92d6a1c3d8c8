/*
 * Turns both kinds of password policy assignment, user-profile and default-profile, into the same
 * DTO shape. The group name is shared, and at most one of the two profile key fields is filled,
 * depending on which overload runs.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoPasswordPolicyAssignment;

public class ConfigurationDtoPasswordPolicyAssignmentConverter {
    /**
     * A user-profile assignment exports its profile key, and defaultProfileKey is never touched. A
     * null profile or group leaves the matching DTO field unset.
     */
    static ConfigurationDtoPasswordPolicyAssignment convertToDto(UserPasswordPolicyProfileAssignment assignment) {
        ConfigurationDtoPasswordPolicyAssignment dto = new ConfigurationDtoPasswordPolicyAssignment();
        if (assignment.getUserProfile() != null) {
            dto.setUserProfileKey(assignment.getUserProfile().getProfileKey());
        }
        if (assignment.getGroup() != null) {
            dto.setGroupName(assignment.getGroup().getName());
        }
        return dto;
    }

    /**
     * A default-profile assignment writes the enum constant name into defaultProfileKey rather
     * than userProfileKey, so a reader can tell the two kinds apart by which key field is set.
     */
    static ConfigurationDtoPasswordPolicyAssignment convertToDto(DefaultPasswordPolicyProfileAssignment assignment) {
        ConfigurationDtoPasswordPolicyAssignment dto = new ConfigurationDtoPasswordPolicyAssignment();
        if (assignment.getDefaultProfile() != null) {
            dto.setDefaultProfileKey(assignment.getDefaultProfile().name());
        }
        if (assignment.getGroup() != null) {
            dto.setGroupName(assignment.getGroup().getName());
        }
        return dto;
    }
}

/*
 * Imports password-policy profile assignments for user groups inside one transactional method. In
 * override mode all existing profile assignments are removed first. All user profiles and groups
 * are then loaded once, and each incoming assignment is matched against them by group name and
 * profile key. A user-defined profile found by key wins over a built-in default profile found by
 * enum name. Each assignment made is logged and recorded in the import audit as "key-groupName".
 * An unknown group, or keys that match neither kind of profile, end the loop with
 * IllegalArgumentException.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.security.DefaultPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoPasswordPolicyAssignment;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class ConfigurationImportPasswordPolicyAssignments {
    @Autowired
    private PasswordPolicyService passwordPolicyService;

    @Autowired
    private UserGroupFinder userGroupFinder;

    @Transactional
    public void importConfiguration(List<ConfigurationDtoPasswordPolicyAssignment> assignmentsDto, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
        // A null or empty list returns before the override removal, so existing assignments stay
        // as they are when nothing is imported.
        if (CollectionUtils.isEmpty(assignmentsDto)) {
            return;
        }
        if (isOverrideMode) {
            passwordPolicyService.removeAllProfileAssignments();
        }
        // Loaded once before the loop so every DTO is matched in memory; assignments made inside
        // the loop do not change these lists.
        List<UserPasswordPolicyProfile> allUserProfiles = passwordPolicyService.findAllUserProfiles();
        List<UserGroup> allGroups = userGroupFinder.getAll();

        for (ConfigurationDtoPasswordPolicyAssignment assignmentDto : assignmentsDto) {
            // Group names are compared exactly with equals, and the first match wins if names
            // repeat.
            Optional<UserGroup> foundGroup = allGroups.stream().filter(g -> g.getName().equals(assignmentDto.getGroupName())).findFirst();
            if (foundGroup.isEmpty()) {
                throw new IllegalArgumentException(String.format("Group %s does not exist in imported database", assignmentDto.getGroupName()));
            }

            Optional<UserPasswordPolicyProfile> foundUserProfile = allUserProfiles.stream().filter(p -> p.getProfileKey().equals(assignmentDto.getUserProfileKey())).findFirst();
            // The default key must spell an enum constant name exactly; a null key matches no
            // constant.
            Optional<DefaultPasswordPolicyProfile> foundDefaultProfile = Arrays.stream(DefaultPasswordPolicyProfile.values())
                    .filter(defaultPasswordPolicyProfile -> defaultPasswordPolicyProfile.name().equals(assignmentDto.getDefaultProfileKey())).findFirst();

            // Both lookups run, but the user profile is checked first: a DTO whose user key "P1"
            // exists and whose default key is also valid is assigned only "P1".
            if (foundUserProfile.isPresent()) {
                passwordPolicyService.assignUserProfileForGroup(foundGroup.get().getObjectId(), foundUserProfile.get().getId());
                log.trace("[CONFIG TRANSFER] Password policy {} assigned to group {}", foundUserProfile.get().getProfileKey(), foundGroup.get().getName());
                importAudit.addElement(ConfigurationTransferAudit.ElementType.ASSIGNED_PASSWORD_PROFILES, assignmentDto.getUserProfileKey() + "-" + assignmentDto.getGroupName());
            } else if (foundDefaultProfile.isPresent()) {
                passwordPolicyService.assignDefaultProfileForGroup(foundGroup.get().getObjectId(), foundDefaultProfile.get());
                log.trace("[CONFIG TRANSFER] Password policy {} assigned to group {}", foundDefaultProfile.get().name(), foundGroup.get().getName());
                importAudit.addElement(ConfigurationTransferAudit.ElementType.ASSIGNED_PASSWORD_PROFILES, assignmentDto.getDefaultProfileKey() + "-" + assignmentDto.getGroupName());
            } else {
                // Reached when neither key resolves; the exception stops the remaining DTOs from
                // being processed.
                throw new IllegalArgumentException(String.format("Profile %s does not exist in imported database", assignmentDto.getUserProfileKey(), assignmentDto.getGroupName()));
            }
        }
    }
}

/*
 * Builds the export list of password-policy profile assignments. It reads every user-specific
 * assignment and every default assignment from PasswordPolicyService and converts each one into
 * the same DTO type. The two loops append to one list in order, so user assignments come first and
 * default ones follow.
 */
package com.valdador.pwfl.configuration.user;

import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.administration.user.security.service.PasswordPolicyService;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoPasswordPolicyAssignment;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportPasswordPolicyAssignments {

    @Autowired
    private PasswordPolicyService passwordPolicyService;

    /**
     * Returns a new mutable list, which is empty when the service returns no assignments of either
     * kind. The converter is overloaded, so each loop uses the conversion for its own assignment
     * kind.
     */
    public List<ConfigurationDtoPasswordPolicyAssignment> exportConfiguration() {
        List<ConfigurationDtoPasswordPolicyAssignment> assignmentsDto = new ArrayList<>();

        List<UserPasswordPolicyProfileAssignment> assignments = passwordPolicyService.getAllUserAssignments();
        for (UserPasswordPolicyProfileAssignment assignment : assignments) {
            ConfigurationDtoPasswordPolicyAssignment assignmentDto = ConfigurationDtoPasswordPolicyAssignmentConverter
                    .convertToDto(assignment);
            assignmentsDto.add(assignmentDto);
        }

        List<DefaultPasswordPolicyProfileAssignment> defaultPasswordPolicyAssignments = passwordPolicyService
                .getAllDefaultAssignments();
        for (DefaultPasswordPolicyProfileAssignment defaultPasswordPolicyAssignment : defaultPasswordPolicyAssignments) {
            ConfigurationDtoPasswordPolicyAssignment assignmentDto = ConfigurationDtoPasswordPolicyAssignmentConverter
                    .convertToDto(defaultPasswordPolicyAssignment);
            assignmentsDto.add(assignmentDto);
        }

        return assignmentsDto;
    }

}

/*
 * Imports substitutions from a transfer container inside one transaction. Each DTO becomes an
 * entity, its role is looked up by package, process and role id, and both users are resolved by
 * name from the users the caller passes in. An entry that equals a stored substitution on every
 * compared field is skipped. Otherwise the entry is saved and counted under SUBSTITUTIONS in the
 * audit.
 */
package com.valdador.pwfl.configuration.workflow.substitution;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoRole;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitution;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitutionsContainer;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
public class ConfigurationImportSubstitutions {

    @Autowired
    private SubstitutionService substitutionService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private SubstitutionFinder substitutionFinder;

    @Transactional
    public void importConfiguration(
        ConfigurationDtoSubstitutionsContainer substitutionContainer,
        List<User> importedUsers, ConfigurationTransferAudit importAudit,
        boolean isOverrideMode
    ) {
        // Nothing is imported when the container is absent or its metadata marks the section as
        // not selected.
        if (substitutionContainer == null || !substitutionContainer.getMetadata().isSelected()) {
            return;
        }

        if (CollectionUtils.isEmpty(substitutionContainer.getList())) {
            return;
        }

        // Stored substitutions are loaded once before the loop and entries saved in the loop are
        // not added to this list, so the duplicate check compares only against what existed before
        // this import.
        List<Substitution> substitutionsInBase =
            substitutionFinder.getAll("role", "substitute", "substituted");

        for (ConfigurationDtoSubstitution substitutionDto : substitutionContainer.getList()) {
            Substitution substitution = ConfigurationDtoSubstitutionConverter.convertToEntity(substitutionDto);

            // A DTO without a role yields a substitution without a role. A role that cannot be
            // found skips only this entry with a warning, and the remaining entries are still
            // processed.
            if (substitutionDto.getRole() != null) {
                ConfigurationDtoRole dtoRole = substitutionDto.getRole();
                Role role = roleService.getRole(
                    dtoRole.getPackageId(), dtoRole.getProcessDefId(), dtoRole.getRoleId());
                if (role == null) {
                    log.warn("Role {} defined for substitute does not exists",
                        dtoRole.getMetadata().getDisplayValue());
                    continue;
                }
                substitution.setRole(role);
            }

            // Both users must be in importedUsers with an exact user name match. A missing name
            // throws IllegalArgumentException, which ends the whole import, and under Spring's
            // default rules for runtime exceptions in @Transactional the transaction rolls back.
            User substituted =
                importedUsers.stream()
                    .filter((u) -> u.getUserName().equals(substitutionDto.getSubstituted()))
                    .findFirst()
                    .orElseThrow(() ->
                        new IllegalArgumentException(
                            "User " + substitutionDto.getSubstituted() + "not exist in imported users")
                    );
            substitution.setSubstituted(substituted);

            User substitute =
                importedUsers.stream()
                    .filter((u) -> u.getUserName().equals(substitutionDto.getSubstitute()))
                    .findFirst()
                    .orElseThrow(() ->
                        new IllegalArgumentException(
                            "User " + substitutionDto.getSubstitute() + "not exist in imported users")
                    );
            substitution.setSubstitute(substitute);

            Optional<Substitution> substitutionInBase =
                findSubstitutionInBase(substitutionsInBase, substitution);

            // An entry that matches a stored substitution is neither saved nor audited, so running
            // the same import again adds nothing.
            if (substitutionInBase.isPresent()) {
                continue;
            }

            substitutionService.addSubstitution(substitution);
            log.trace(
                "[CONFIG TRANSFER] Substitution {} in process {} created",
                substitutionDto,
                substitutionDto.getProcessDefId()
            );
            importAudit.addElement(ConfigurationTransferAudit.ElementType.SUBSTITUTIONS);
        }
    }

    /**
     * Looks for a stored substitution equal in process id, start date, finish date, both users and
     * role. Process id, finish date and role count two nulls as equal, and users and role are
     * compared with equals. For example, a stored entry with process P, start 10:00, no finish,
     * substituted A, substitute B and no role matches an import with the same values, but not one
     * that finishes at 12:00.
     */
    private Optional<Substitution> findSubstitutionInBase(
        List<Substitution> substitutionsInBase,
        Substitution substitution
    ) {
        return substitutionsInBase
            .stream()
            .filter(
                s ->
                    s.getProcessDefId() == null
                        ? substitution.getProcessDefId() == null
                        : s.getProcessDefId().equals(substitution.getProcessDefId())
            )
            .filter(s -> s.getStartDate().equals(substitution.getStartDate()))
            .filter(
                s ->
                    s.getFinishDate() == null
                        ? substitution.getFinishDate() == null
                        : s.getFinishDate().equals(substitution.getFinishDate())
            )
            .filter(s -> s.getSubstitute().equals(substitution.getSubstitute()))
            .filter(s -> s.getSubstituted().equals(substitution.getSubstituted()))
            .filter(
                s ->
                    s.getRole() == null
                        ? substitution.getRole() == null
                        : s.getRole().equals(substitution.getRole())
            )
            .findAny();
    }
}

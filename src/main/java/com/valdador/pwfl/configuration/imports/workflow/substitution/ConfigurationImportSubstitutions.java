/*
 * Creates substitutions from an import container, linking each one to a role found in the database
 * and to users taken from the list imported in the same run. Stored substitutions are read once
 * before the loop and used to skip entries that already exist, compared field by field. A DTO
 * whose role cannot be found is skipped with a warning, whereas an unknown substituted or
 * substitute user ends the method with an exception.
 */
package com.valdador.pwfl.configuration.imports.workflow.substitution;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.workflow.substitution.ConfigurationDtoSubstitutionConverter;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoRole;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitution;
import com.valdador.pwfl.configuration.dto.workflow.subsitution.ConfigurationDtoSubstitutionsContainer;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportSubstitutions {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationImportSubstitutions.class);

    @Autowired
    private SubstitutionService substitutionService;

    @Autowired
    private RoleService roleService;

    @Autowired
    private SubstitutionFinder substitutionFinder;

    /**
     * importedUsers must contain every user named by the DTOs; users are matched by user name
     * only. Each created substitution adds one SUBSTITUTIONS audit entry, with no element id.
     */
    @Transactional
    public void importConfiguration(ConfigurationDtoSubstitutionsContainer substitutionContainer, List<User> importedUsers,
                                    ConfigurationTransferAudit importAudit) {
        // A missing, unselected or empty container returns before any database read.
        if (substitutionContainer == null || !substitutionContainer.getMetadata().isSelected()
                || CollectionUtils.isEmpty(substitutionContainer.getList())) {
            return;
        }
        // Read once, before the loop; the duplicate check below works only against this list.
        List<Substitution> substitutionsInBase = substitutionFinder.getAll("role", "substitute", "substituted");

        for (ConfigurationDtoSubstitution substitutionDto : substitutionContainer.getList()) {
            Substitution substitution = ConfigurationDtoSubstitutionConverter.convertToEntity(substitutionDto);
            if (substitutionDto.getRole() != null) {
                ConfigurationDtoRole dtoRole = substitutionDto.getRole();
                // The role is looked up by package id, process definition id and role id; a null
                // result skips this DTO only, leaving earlier and later entries unaffected.
                Role role = roleService.getRole(dtoRole.getPackageId(), dtoRole.getProcessDefId(), dtoRole.getRoleId());
                if (role == null) {
                    log.warn("Role {} defined for substitute does not exists", dtoRole.getMetadata().getDisplayValue());
                    continue;
                }
                substitution.setRole(role);
            }
            // Set user substituted only if user has been imported
            Optional<User> substituted = importedUsers.stream().filter(u -> u.getUserName().equals(substitutionDto.getSubstituted())).findFirst();
            if (substituted.isPresent()) {
                substitution.setSubstituted(substituted.get());
            } else {
                // This is a RuntimeException thrown from a @Transactional method, so under
                // Spring's default rollback rules the substitutions already created in this call
                // are rolled back.
                throw new IllegalArgumentException("User " + substitutionDto.getSubstituted() + " not exist in imported users");
            }

            // Set user substitute only if user has been imported
            Optional<User> substitute = importedUsers.stream().filter(u -> u.getUserName().equals(substitutionDto.getSubstitute())).findFirst();
            if (substitute.isPresent()) {
                substitution.setSubstitute(substitute.get());
            } else {
                throw new IllegalArgumentException("User " + substitutionDto.getSubstitute() + " not exist in imported users");
            }

            // A stored substitution with the same process, dates, users and role causes this DTO
            // to be skipped without a save or an audit entry.
            Optional<Substitution> substitutionInBase = findSubstitutionInBase(substitutionsInBase, substitution);
            if (substitutionInBase.isPresent()) {
                continue;
            }

            substitutionService.createSubstitution(substitution);
            importAudit.addElement(ConfigurationTransferAudit.ElementType.SUBSTITUTIONS);
        }
    }

    /**
     * Process id, finish date and role are compared null-safely, so two nulls count as equal.
     * Start date, substitute and substituted are compared with equals on the stored value, so they
     * must be non-null there. Example: a stored entry with no finish date matches a new one only
     * if the new one also has none.
     */
    private Optional<Substitution> findSubstitutionInBase(List<Substitution> substitutionsInBase, Substitution substitution) {
        return substitutionsInBase.stream()
                .filter(s ->
                        (s.getProcessDefId() == null ? substitution.getProcessDefId() == null : s.getProcessDefId().equals(substitution.getProcessDefId()))
                                && s.getStartDate().equals(substitution.getStartDate())
                                && (s.getFinishDate() == null ? substitution.getFinishDate() == null : s.getFinishDate().equals(substitution.getFinishDate()))
                                && s.getSubstitute().equals(substitution.getSubstitute())
                                && s.getSubstituted().equals(substitution.getSubstituted())
                                && (s.getRole() == null ? substitution.getRole() == null : s.getRole().equals(substitution.getRole())))
                .findAny();
    }

}

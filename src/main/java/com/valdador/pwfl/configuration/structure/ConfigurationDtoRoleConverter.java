/*
 * Turns workflow roles into DTOs labelled with role, package and process names, and the set
 * version returns them sorted by display value.
 */
package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoRole;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ConfigurationDtoRoleConverter {

    public static List<ConfigurationDtoRole> convertToDto(Set<Role> roles) {
        return roles.stream()
                .map(ConfigurationDtoRoleConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
                .collect(Collectors.toList());
    }

    public static ConfigurationDtoRole convertToDto(Role role) {
        String roleName = role.getRoleName();
        String packageName = PackageTranslationHelper.getPackageName(role.getPackageId());
        String processName = PackageTranslationHelper.getProcessName(role.getPackageId(), role.getProcessDefId());
        // The label joins three parts with " - ": role "Approver" in package "Invoices", process
        // "Review" gives "Approver - Invoices - Review". A null part appears as "null".
        ConfigurationDtoRole dto = new ConfigurationDtoRole(roleName + " - " + packageName + " - " + processName);
        // The ids are kept next to the label because import looks roles up by package id, process
        // definition id and role id.
        dto.setRoleId(role.getRoleId());
        dto.setPackageId(role.getPackageId());
        dto.setProcessDefId(role.getProcessDefId());
        return dto;
    }

}

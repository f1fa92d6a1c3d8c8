/*
 * Turns process roles into configuration DTOs. Each DTO's label joins the role name with the names
 * of its package and process definition, looked up through the translation helper, and the DTO
 * also keeps the role, package and process ids. The set method sorts the results by metadata
 * display value, giving a fixed order from an unordered set.
 */
package com.valdador.pwfl.configuration.converters.structure;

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
				.sorted(Comparator.comparing(item -> item.getMetadata().getDisplayValue()))
				.collect(Collectors.toList());
	}
	
	public static ConfigurationDtoRole convertToDto(Role role) {
		String roleName = role.getRoleName();
		String packageName = PackageTranslationHelper.getPackageName(role.getPackageId());
		String processName = PackageTranslationHelper.getProcessName(role.getPackageId(), role.getProcessDefId());
		// The label takes the form role - package - process; e.g. role "Clerk" in package "Sales"
		// and process "Order" gives "Clerk - Sales - Order". A null lookup result appears as the
		// text null.
		ConfigurationDtoRole dto = new ConfigurationDtoRole(roleName + " - " + packageName + " - " + processName);
		
		dto.setRoleId(role.getRoleId());
		dto.setPackageId(role.getPackageId());
		dto.setProcessDefId(role.getProcessDefId());
		
		return dto;
	}
	
}

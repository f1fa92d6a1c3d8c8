/*
 * Exports all organizational units. It loads them from the finder with the director position and
 * higher unit associations, logs their names at trace level, and returns them converted and sorted
 * by display value.
 */
package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ConfigurationExportOrgUnits {

    @Autowired
    private OrganizationalUnitFinder orgUnitFinder;

    public List<ConfigurationDtoOrgUnit> exportConfiguration() {
        // These association names match the two fields the converter reads: director position and
        // higher organizational unit.
        List<OrganizationalUnit> ous = orgUnitFinder.getAll("directorPosition", "higherOrganizationalUnit");
        log.trace("[CONFIG TRANSFER] Groups {} loaded",
                ous.stream().map(OrganizationalUnit::getName).collect(Collectors.joining(", ")));
        return ConfigurationDtoOrgUnitConverter.convertToDto(ous);
    }

}

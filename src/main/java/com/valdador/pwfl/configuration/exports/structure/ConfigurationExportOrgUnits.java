/*
 * Exports the organizational units by loading every unit through the finder and converting the
 * whole list to DTOs in a single converter call.
 */
package com.valdador.pwfl.configuration.exports.structure;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.configuration.converters.structure.ConfigurationDtoOrgUnitConverter;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportOrgUnits {

    @Autowired
    private OrganizationalUnitFinder orgUnitFinder;

    public List<ConfigurationDtoOrgUnit> exportConfiguration() {
        // The finder also receives the property names directorPosition and
        // higherOrganizationalUnit, which are the unit's links to its director and parent unit.
        List<OrganizationalUnit> ous = orgUnitFinder.getAll("directorPosition", "higherOrganizationalUnit");
        return ConfigurationDtoOrgUnitConverter.convertToDto(ous);
    }
}

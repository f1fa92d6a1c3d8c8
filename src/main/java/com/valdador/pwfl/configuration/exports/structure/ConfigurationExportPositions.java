/*
 * Exports positions by loading every position through the finder and converting the full list to
 * DTOs in a single call.
 */
package com.valdador.pwfl.configuration.exports.structure;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.configuration.converters.structure.ConfigurationDtoPositionConverter;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportPositions {

    @Autowired
    private PositionFinder positionFinder;

    public List<ConfigurationDtoPosition> exportConfiguration() {
        // The finder also receives the names roles, organizationalUnit and higherPosition, which
        // are the position's roles, owning unit and superior position.
        List<Position> positions = positionFinder.getAll("roles", "organizationalUnit", "higherPosition");
        return ConfigurationDtoPositionConverter.convertToDto(positions);
    }
}

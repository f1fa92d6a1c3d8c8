/*
 * Exports all positions. It loads them with roles, organizational unit and higher position, logs
 * their names at trace level, and returns DTOs sorted by display value through the position
 * converter.
 */
package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ConfigurationExportPositions {

    @Autowired
    private PositionFinder positionFinder;

    public List<ConfigurationDtoPosition> exportConfiguration() {
        // These three association names are exactly the relations convertToDto reads for each
        // position.
        List<Position> positions = positionFinder.getAll("roles", "organizationalUnit", "higherPosition");
        log.trace("[CONFIG TRANSFER] Positions {} loaded",
                positions.stream().map(Position::getName).collect(Collectors.joining(", ")));
        return ConfigurationDtoPositionConverter.convertToDto(positions);
    }

}

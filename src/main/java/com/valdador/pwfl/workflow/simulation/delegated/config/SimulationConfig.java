/*
 * Immutable, builder-made bundle of the settings one simulation is given: an id, the creating
 * user's name, a base path, nested database and component settings, and the servlet context.
 */
package com.valdador.pwfl.workflow.simulation.delegated.config;

import jakarta.servlet.ServletContext;

import java.nio.file.Path;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class SimulationConfig {
    private final String id;
    private final String createdByUserName;
    private final Path basePath;
    private final SimulationDatabaseConfig databaseConfig;
    private final SimulationComponentConfig componentConfig;
    private final ServletContext servletContext;
}

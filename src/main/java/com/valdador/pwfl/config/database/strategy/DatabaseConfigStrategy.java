/*
 * Maps each way of getting database settings to a function that takes the home directory and
 * returns an optional resolve result. resolve simply applies the function held by the chosen
 * constant.
 */
package com.valdador.pwfl.config.database.strategy;

import com.valdador.pwfl.config.database.DatabasePropertiesResolveResult;
import com.valdador.pwfl.config.database.strategy.environment.EnvironmentDatabaseProperties;
import com.valdador.pwfl.config.database.strategy.file.FileBasedDatabaseProperties;
import com.valdador.pwfl.config.home.HomeDirectory;

import java.util.Optional;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@AllArgsConstructor
public enum DatabaseConfigStrategy {
    /**
     * The environment reader takes no argument, so the home directory is ignored for this
     * constant.
     */
    ENVIRONMENT(homeDirectory -> EnvironmentDatabaseProperties.read()),
    PROPERTIES_FILE(FileBasedDatabaseProperties::read);

    /**
     * Package-private and set by the Lombok all-args constructor from each constant's argument.
     */
    Function<HomeDirectory, Optional<DatabasePropertiesResolveResult>> resolveDatabaseProperties;

    public Optional<DatabasePropertiesResolveResult> resolve(HomeDirectory homeDirectory) {
        return resolveDatabaseProperties.apply(homeDirectory);
    }
}

/*
 * Typed view of the server settings, with a nested record for the maintenance namespace.
 */
package com.valdador.pwfl.config.server;

import com.valdador.pwfl.config.mapper.ConfigurationProperties;

import java.util.function.UnaryOperator;

import lombok.AccessLevel;
import lombok.With;

@ConfigurationProperties
@With(AccessLevel.PRIVATE)
public record ServerProperties(Maintenance maintenance) {

    /**
     * Changes only the maintenance part and returns a new record, e.g. p.with(m ->
     * m.withEnableOnRestart(true)), leaving p unchanged.
     */
    public ServerProperties with(UnaryOperator<Maintenance> maintenanceOp) {
        return withMaintenance(maintenanceOp.apply(maintenance));
    }

    @With
    @ConfigurationProperties(namespace = "maintenance")
    public record Maintenance(boolean enableOnRestart) {
    }

}

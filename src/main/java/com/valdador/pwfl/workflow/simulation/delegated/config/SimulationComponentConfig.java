/*
 * Immutable value, built through a Lombok builder, holding one set of class-name strings.
 */
package com.valdador.pwfl.workflow.simulation.delegated.config;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class SimulationComponentConfig {
    private final Set<String> functionsAnnotatedClassNames;
}

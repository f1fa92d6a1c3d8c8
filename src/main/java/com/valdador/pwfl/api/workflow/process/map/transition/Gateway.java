package com.valdador.pwfl.api.workflow.process.map.transition;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Routing point of a process map that splits (or joins) the flow without a form.
 */
@Getter
@AllArgsConstructor
public class Gateway {

    private final String id;
    private final GatewayType gatewayType;
}

/*
 * Six transition routing styles, each constant holding a value string equal to its own name,
 * readable through the Lombok-generated getValue().
 */
package com.valdador.pwfl.xpdl.builder;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
enum XpdlTransitionStyle {
        NO_ROUTING_ORTHOGONAL("NO_ROUTING_ORTHOGONAL"),
        NO_ROUTING_SPLINE("NO_ROUTING_SPLINE"),
        NO_ROUTING_BEZIER("NO_ROUTING_BEZIER"),
        SIMPLE_ROUTING_ORTHOGONAL("SIMPLE_ROUTING_ORTHOGONAL"),
        SIMPLE_ROUTING_SPLINE("SIMPLE_ROUTING_SPLINE"),
        SIMPLE_ROUTING_BEZIER("SIMPLE_ROUTING_BEZIER");

        private final String value;
}

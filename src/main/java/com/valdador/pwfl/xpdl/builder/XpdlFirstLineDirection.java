/*
 * Nine direction constants, each holding the lowercase string that Lombok exposes through
 * getValue().
 */
package com.valdador.pwfl.xpdl.builder;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
enum XpdlFirstLineDirection {
    EMPTY("empty"),
    LEFT("left"),
    RIGHT("right"),
    UP("up"),
    DOWN("down"),
    LEFT_UP("leftup"),
    LEFT_DOWN("leftdown"),
    RIGHT_UP("rightup"),
    RIGHT_DOWN("rightdown");

    private final String value;
}

/*
 * Defines the three status levels, UP, WARNING and DOWN, used by health results.
 */
package com.valdador.pwfl.health;

public enum HealthStatusEnum {
    UP, WARNING, DOWN
}

/*
 * Environment variables read under the constant's name with a PWFL_ prefix, either as optional
 * strings or as integers with defaults.
 */
package com.valdador.pwfl.config;

import java.util.Optional;

public enum EnvironmentVariables {

    SHARK_UNCOMMITED_TX_DEADLOCK_PROTECTION_STARTUP_DEADLINE,
    SHARK_UNCOMMITED_TX_DEADLOCK_PROTECTION_ATTEMPTS,
    SHARK_UNCOMMITED_TX_DEADLOCK_PROTECTION_ATTEMPT_POSTPONE;

    public Optional<String> readString() {
        String environmentalValue = System.getenv(getKey());
        return Optional.ofNullable(environmentalValue);
    }

    public String readString(String defaultValue) {
        return readString().orElse(defaultValue);
    }

    /**
     * Integer.valueOf throws NumberFormatException for a non-numeric value, and the defaulted
     * overload does not catch it.
     */
    public Optional<Integer> readInt() {
        return readString().map(Integer::valueOf);
    }

    public int readInt(int defaultValue) {
        return readInt().orElse(defaultValue);
    }

    public String getKey() {
        return "PWFL_" + name();
    }
}

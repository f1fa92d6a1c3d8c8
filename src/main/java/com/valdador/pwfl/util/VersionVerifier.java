package com.valdador.pwfl.util;

import com.valdador.plugin.framework.Version;

/**
 * Compares version numbers of the system and of plugins by their numeric parts ("4.2.10").
 */
public final class VersionVerifier {

    private VersionVerifier() {
    }

    /**
     * Whether the actual version is the required one or later; a suffix such as "-SNAPSHOT" is
     * ignored.
     *
     * @throws IllegalArgumentException when a version does not start with a number
     */
    public static boolean isVersionSufficient(String requiredVersion, String actualVersion) {
        return Version.parse(actualVersion).compareTo(Version.parse(requiredVersion)) >= 0;
    }
}

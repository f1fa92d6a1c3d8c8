package com.valdador.pwfl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Version of the system, read once from the classpath resource plusworkflow-version.properties
 * (key "version") that ships with the build.
 */
public final class SystemVersion {

    static final String RESOURCE = "/plusworkflow-version.properties";

    private static volatile String version;

    private SystemVersion() {
    }

    public static String getVersion() {
        if (version == null) {
            version = read();
        }
        return version;
    }

    private static String read() {
        try (InputStream is = SystemVersion.class.getResourceAsStream(RESOURCE)) {
            if (is == null) {
                throw new IllegalStateException("Missing classpath resource " + RESOURCE);
            }
            Properties properties = new Properties();
            properties.load(is);
            String value = properties.getProperty("version");
            if (value == null || value.isBlank()) {
                throw new IllegalStateException("No version in " + RESOURCE);
            }
            return value.trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

/*
 * Loads the experimental feature flags once at startup from config/experimental.properties under
 * the directory named by the plusworkflow.home system property. The resulting Experimental is
 * shared both as a static singleton and as a Spring bean. initialize() must run before the Spring
 * context creates the bean and before getExperimentalInstance() is called; otherwise both throw
 * NullPointerException.
 */
package com.valdador.pwfl.experimental;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Properties;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Slf4j
@Configuration
public class ExperimentalConfiguration {

    private static final String HOME_DIRECTORY = "plusworkflow.home";
    private static final String EXPERIMENTAL_CONFIG_RELATIVE_PATH = "config/experimental.properties";
    /**
     * Set only by initialize() and stays null until then, which is what the requireNonNull checks
     * below guard.
     */
    private static Experimental EXPERIMENTAL_INSTANCE;

    @Bean
    public Experimental experimental() throws IOException {
        return Objects.requireNonNull(EXPERIMENTAL_INSTANCE);
    }

    /**
     * Initialize the experimental instance
     * Works like a singleton and must be called once.
     * If called more than once it throws {@link IllegalStateException}.
     */
    @SneakyThrows
    public static void initialize() {
        // A second call fails rather than replacing the instance already returned to callers.
        if (EXPERIMENTAL_INSTANCE != null) {
            throw new IllegalStateException("Experimental is already initialized");
        }
        File file = Paths.get(System.getProperty(HOME_DIRECTORY), EXPERIMENTAL_CONFIG_RELATIVE_PATH).toFile();

        Properties properties = new Properties();

        // A missing file leaves the properties empty, so every lookup in Experimental falls back
        // to the ExperimentalFeature defaults. Other I/O errors propagate through SneakyThrows and
        // leave the instance unset.
        try (FileInputStream defaultFileStream = new FileInputStream(file)) {
            properties.load(defaultFileStream);
            log.info("Experimental features file was successfully loaded. Properties in file: " + properties.size());
            properties.forEach((key, value) -> log.info("Feature flag: " + key + " has value: " + value));
        } catch (FileNotFoundException e) {
            log.info("Cannot find file. Skipping");
        }

        EXPERIMENTAL_INSTANCE = new Experimental(properties);
    }

    /**
     * Get the initialized experimental instance
     * @return the initialized experimental instance
     */
    public static Experimental getExperimentalInstance() {
        return Objects.requireNonNull(EXPERIMENTAL_INSTANCE);
    }
}

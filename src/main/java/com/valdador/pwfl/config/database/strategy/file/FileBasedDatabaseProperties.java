/*
 * Loads database settings from config/db.properties under the home directory. On first use it
 * creates that file from classpath defaults, overlaid by a one-time config/db.properties.init if
 * present. The file text is mapped into a DatabaseConfig, the mapped values are written back into
 * the properties, and the file is saved when requiresUpdate reports a difference. updateConfig
 * later changes the config and persists it the same way.
 */
package com.valdador.pwfl.config.database.strategy.file;

import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.database.DatabaseProperties;
import com.valdador.pwfl.config.database.DatabasePropertiesResolveResult;
import com.valdador.pwfl.config.database.strategy.DatabaseConfigStrategy;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.config.properties.PropertiesConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.UnaryOperator;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.apache.commons.io.FileUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;

@Value
@AllArgsConstructor
public class FileBasedDatabaseProperties implements DatabaseProperties {
    /**
     * CONFIG_PATH and INIT_CONFIG_PATH resolve against the home directory. DEFAULT_CONFIG_PATH is
     * a classpath resource.
     */
    static final String FILE = "db.properties";
    static final String CONFIG_PATH = "config/" + FILE;
    static final String INIT_CONFIG_PATH = "config/" + FILE + ".init";
    static final String DEFAULT_CONFIG_PATH = "config-defaults/" + FILE;

    PropertiesConfig properties;
    @NonFinal
    DatabaseConfig databaseConfig;

    /**
     * The config is mapped once, here. Instances built through the public all-args constructor
     * skip this mapping.
     */
    private FileBasedDatabaseProperties(PropertiesConfig properties) {
        this.properties = properties;
        this.databaseConfig = properties.mapInto(DatabaseConfig.class);
    }

    /**
     * Apply, fill, then save. Saving without filling would write the old values.
     */
    public void updateConfig(UnaryOperator<DatabaseConfig> update) {
        this.databaseConfig = update.apply(this.databaseConfig);
        properties.fill(databaseConfig);
        properties.save();
    }

    private void fillProperties() {
        properties.fill(databaseConfig);
    }

    @SneakyThrows
    public static Optional<DatabasePropertiesResolveResult> read(HomeDirectory homeDirectory) {
        // Must run first so the file exists before readFileToString opens it. @SneakyThrows
        // rethrows I/O errors unchecked.
        initDefaultProperties(homeDirectory);

        Path path = homeDirectory.path(CONFIG_PATH);
        String currentFileContent = FileUtils.readFileToString(path.toFile(), StandardCharsets.UTF_8);

        PropertiesConfig properties = PropertiesConfig.read(currentFileContent).withLocation(path);
        FileBasedDatabaseProperties fileBasedDatabaseProperties = new FileBasedDatabaseProperties(properties);
        fileBasedDatabaseProperties.fillProperties();
        // Compared against the text as originally read, so an unchanged file is not rewritten.
        if (properties.requiresUpdate(currentFileContent)) {
            properties.save();
        }
        // Always present, unlike the environment strategy, which can return empty.
        return Optional.of(new DatabasePropertiesResolveResult(
                fileBasedDatabaseProperties,
                DatabaseConfigStrategy.PROPERTIES_FILE
        ));
    }

    @SneakyThrows
    private static void initDefaultProperties(HomeDirectory homeDirectory) {
        // Classpath defaults are loaded on every call, even when the config file already exists.
        FileBasedDatabaseProperties defaultProperties = readDefault();
        Path path = homeDirectory.path(CONFIG_PATH);
        // An existing config file is never overwritten here.
        if (!Files.exists(path)) {
            Path initConfig = homeDirectory.path(INIT_CONFIG_PATH);
            if (Files.exists(initConfig)) {
                defaultProperties.properties.fill(new FileSystemResource(initConfig.toFile()));
                // The init file is deleted after its values overlay the defaults, so it applies
                // only once.
                Files.delete(initConfig);
            }
            defaultProperties.properties.saveInto(path);
        }
    }

    @SneakyThrows
    private static FileBasedDatabaseProperties readDefault() {
        return new FileBasedDatabaseProperties(PropertiesConfig.read(new ClassPathResource(DEFAULT_CONFIG_PATH)));
    }
}

/*
 * Keeps the database settings as a typed DatabaseConfig mapped from a PropertiesConfig, and writes
 * every change back through that same PropertiesConfig. init copies the classpath defaults into
 * the home directory only when no file exists there yet. read then loads that file and rewrites it
 * at once, so it should run after init, because opening a missing path fails.
 */
package com.valdador.pwfl.config;

import java.beans.ConstructorProperties;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import org.springframework.core.io.ClassPathResource;

import lombok.AllArgsConstructor;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({ "properties", "config" })))
public class DatabaseProperties {
	static final String FILE = "db.properties";
	static final String CONFIG_PATH = "config/db.properties";
	static final String DEFAULT_CONFIG_PATH = "config-defaults/" + FILE;

	private final PropertiesConfig properties;
	// Not final, so updateConfig can swap in a new config even though the class is a @Value.
	@NonFinal
	private DatabaseConfig config;

	public DatabaseProperties(PropertiesConfig properties) {
		this.properties = properties;
		this.config = properties.mapInto(DatabaseConfig.class);
	}

	// The operator gets the current config, and its result replaces it before it is persisted.
	public void updateConfig(UnaryOperator<DatabaseConfig> update) {
		this.config = update.apply(config);
		this.save();
	}

	// This works only when the PropertiesConfig has a location. An instance from readDefault has
	// none, so save on it fails the null check.
	public void save() {
		properties.fill(config);
		properties.save();
	}

	@SneakyThrows
	public static DatabaseProperties readDefault() {
		return new DatabaseProperties(PropertiesConfig.read(new ClassPathResource(DEFAULT_CONFIG_PATH)));
	}

	@SneakyThrows
	public static DatabaseProperties read(HomeDirectory homeDirectory) {
		Path path = homeDirectory.path(CONFIG_PATH);
		DatabaseProperties config = new DatabaseProperties(PropertiesConfig.read(path));
		config.save();
		return config;
	}

	@SneakyThrows
	public static void init(HomeDirectory homeDirectory) {
		Path path = homeDirectory.path(CONFIG_PATH);

		// An existing file is never overwritten, so user edits survive restarts.
		if (!Files.exists(path)) {
			readDefault().properties.saveInto(path);
		}
	}
}

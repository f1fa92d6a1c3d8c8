/*
 * Wraps a commons-configuration PropertiesConfiguration together with its layout, so a file can be
 * read, mapped to and from objects through PropertiesMapper, and written back as UTF-8. All
 * reading goes through the InputStream overload. Of the read overloads, only the Path one sets a
 * location, so save() works only on configs read from a file path. Any other config must be
 * written with saveInto and an explicit target.
 */
package com.valdador.pwfl.config;

import static com.google.common.base.Preconditions.checkNotNull;

import com.valdador.pwfl.config.mapper.PropertiesMapper;
import com.valdador.pwfl.config.support.ConversionPropertiesConfiguration;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.springframework.core.io.Resource;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.With;

@Value
@With
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({ "location", "config", "layout" })))
public final class PropertiesConfig {
	// This is null when the config was read from a Resource or a stream, and save() rejects that
	// case.
	private final Path location;
	private final PropertiesConfiguration config;
	// The layout and config are loaded together, and the layout performs the write of config.
	private final PropertiesConfigurationLayout layout;

	// Each call uses a fresh mapper, so mapping keeps no state between calls.
	public <T> T mapInto(Class<T> type) {
		PropertiesMapper mapper = new PropertiesMapper();
		return mapper.map(this, type);
	}

	public <T> void fill(T config) {
		PropertiesMapper mapper = new PropertiesMapper();
		mapper.fill(config, this);
	}

	public void save() {
		checkNotNull(location);

		saveInto(location);
	}

	@SneakyThrows
	public void saveInto(Path target) {
		// Parent directories are created so that the first save into an empty directory tree
		// succeeds.
		Files.createDirectories(target.getParent());

		// Files.newOutputStream with no options truncates an existing file, so the whole content
		// is replaced.
		try (OutputStream outputStream = Files.newOutputStream(target)) {
			layout.save(config, new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
		}
	}

	// Unlike the other overloads, this one declares IOException instead of throwing it unchecked.
	public static PropertiesConfig read(Resource resource) throws IOException {
		try (InputStream inputStream = resource.getInputStream()) {
			return read(inputStream);
		}
	}

	@SneakyThrows
	public static PropertiesConfig read(Path location) {
		try (InputStream inputStream = Files.newInputStream(location)) {
			// withLocation returns a copy that carries the path, which is what lets save() work
			// later.
			return read(inputStream).withLocation(location);
		}
	}

	@SneakyThrows
	public static PropertiesConfig read(InputStream inputStream) {
		PropertiesConfiguration config = new ConversionPropertiesConfiguration();
		PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
		// A single load fills both the config values and the layout.
		layout.load(config, new InputStreamReader(inputStream, StandardCharsets.UTF_8));

		return builder()
				.config(config)
				.layout(layout)
				.build();
	}
}

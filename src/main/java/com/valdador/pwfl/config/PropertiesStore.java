/*
 * A Spring component that holds key/value pairs in env.properties under the home directory's
 * "data" directory. The file is read once, in the constructor, and after that reads are served
 * from memory. Each set updates memory first and then rewrites the whole file in UTF-8.
 */
package com.valdador.pwfl.config;

import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.util.Exceptions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Component;

@Component
public class PropertiesStore {
	Path location;
	Properties properties;

	@Autowired
	public PropertiesStore(HomeDirectory homeDirectory) throws IOException {
		this.location = homeDirectory.createDirectory("data").resolve("env.properties");
		this.properties = load(location);
	}

	private static Properties load(Path location) throws IOException {
		Properties properties = new Properties();

		// A missing file yields empty properties; the file is first created by set.
		if (Files.exists(location)) {
			PropertiesLoaderUtils.fillProperties(properties, new EncodedResource(new FileSystemResource(location.toFile()), StandardCharsets.UTF_8));
		}

		return properties;
	}

	public void set(String key, String value) {
		properties.setProperty(key, value);

		// The value is already stored in memory at this point, so get returns it whatever happens
		// during the write below.
		Exceptions.safe(() -> {
			try (OutputStream out = Files.newOutputStream(location)) {
				properties.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), "");
			}
		});
	}

	/**
	 * Returns null when the key is absent.
	 */
	public String get(String key) {
		return properties.getProperty(key);
	}

	public boolean contains(String key) {
		return properties.containsKey(key);
	}
}

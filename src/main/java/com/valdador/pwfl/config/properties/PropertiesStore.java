/*
 * Keeps a flat key-value store in data/env.properties under the home directory, loaded once at
 * construction and then held in memory. get and contains read only the in-memory copy. set updates
 * that copy and then rewrites the whole file, so edits made to the file by others after startup
 * are overwritten on the next set.
 */
package com.valdador.pwfl.config.properties;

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

    Path       location;
    Properties properties;

    @Autowired
    public PropertiesStore(final HomeDirectory homeDirectory) throws IOException {
        this.location = homeDirectory.createDirectory("data").resolve("env.properties");
        // An absent file yields an empty store; the file is first created by a set call.
        this.properties = load(location);
    }

    private static Properties load(final Path location) throws IOException {
        final Properties properties = new Properties();
        if (Files.exists(location)) {
            PropertiesLoaderUtils.fillProperties(properties, new EncodedResource(
                new FileSystemResource(location.toFile()), StandardCharsets.UTF_8));
        }
        return properties;
    }

    public void set(final String key, final String value) {
        this.properties.setProperty(key, value);
        
        // The in-memory value is set before the write, so get returns it whatever happens while
        // writing the file.
        Exceptions.safe(() -> {
            try (final OutputStream out = Files.newOutputStream(location)) {
                // Properties.store writes every entry after a comment line and a date line,
                // replacing the previous file content.
                this.properties.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), "");
            }
        });
    }

    public String get(final String key) {
        return this.properties.getProperty(key);
    }

    public boolean contains(final String key) {
        return this.properties.containsKey(key);
    }

}

/*
 * Wraps a commons-configuration PropertiesConfiguration and its layout so that a properties file
 * can be read, overlaid with other values and written back in UTF-8. The static read methods parse
 * text into a new instance that has no location. withLocation then attaches a file path, which
 * load, save and the no-argument requiresUpdate need. fill overlays values from a resource or a
 * mapped object. requiresUpdate renders the current state and compares it with existing text, so
 * callers can write only when something changed.
 */
package com.valdador.pwfl.config.properties;

import com.google.common.base.Preconditions;
import com.valdador.pwfl.config.mapper.PropertiesMapper;
import com.valdador.pwfl.config.support.ConversionPropertiesConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import lombok.Builder;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.With;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;

@Value
@Builder
@With
public class PropertiesConfig {

    /**
     * Target file for load, save and requiresUpdate; it is null on instances made by read until
     * withLocation sets it.
     */
    Path                          location;
    PropertiesConfiguration       config;
    /**
     * Keeps the comments and key order read together with config; saving goes through it so the
     * written text keeps them.
     */
    PropertiesConfigurationLayout layout;

    /**
     * Builds a new object of the given type from the current values by delegating to
     * PropertiesMapper.
     */
    public <T> T mapInto(final Class<T> type) {
        final PropertiesMapper mapper = new PropertiesMapper();
        return mapper.map(this, type);
    }

    /**
     * Writes the given object's values back into this instance through PropertiesMapper, the
     * reverse of mapInto.
     */
    public <T> void fill(final T config) {
        final PropertiesMapper mapper = new PropertiesMapper();
        mapper.fill(config, this);
    }

    @SneakyThrows
    public void fill(final Resource resource) {
        Properties properties;
        properties = PropertiesLoaderUtils.loadProperties(new EncodedResource(resource, StandardCharsets.UTF_8));
        // Each loaded key adds to or replaces the held value; keys absent from the resource keep
        // their current values.
        properties.forEach((k, v) -> config.setProperty((String) k, v));
    }

    @SneakyThrows
    public void save() {
        // Fails with a NullPointerException when no location was attached.
        Preconditions.checkNotNull(this.location);
        saveInto(location);
    }

    @SneakyThrows
    public void saveInto(final Path target) {
        // Creates missing parent folders first so that writing into a fresh directory tree does
        // not fail.
        Files.createDirectories(target.getParent());

        try (final OutputStream outputStream = Files.newOutputStream(target)) {
            saveInto(outputStream);
        }
    }

    @SneakyThrows
    public boolean requiresUpdate() {
        Preconditions.checkState(location != null);
        // A missing file always needs to be written.
        if (!Files.exists(location)) {
            return true;
        }
        return requiresUpdate(Files.readString(location));
    }

    @SneakyThrows
    public boolean requiresUpdate(final String sourceFileContent) {
        // Renders the state exactly as save would write it and compares the text, so any character
        // difference counts as a change; for example, a file lacking a key present in the defaults
        // renders differently and returns true.
        try (final ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            saveInto(stream);
            final String newFileContent = new String(stream.toByteArray(), StandardCharsets.UTF_8);
            return !sourceFileContent.equals(newFileContent);
        }
    }

    private void saveInto(final OutputStream outputStream) throws ConfigurationException {
        layout.save(config, new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
    }

    public static PropertiesConfig read(final Path path) throws IOException {
        return read(new FileSystemResource(path));
    }

    public static PropertiesConfig read(final Resource resource) throws IOException {
        try (final InputStream inputStream = resource.getInputStream()) {
            return read(inputStream);
        }
    }

    @SneakyThrows
    public static PropertiesConfig read(final String fileContent) {
        try (final InputStream inputStream = new ByteArrayInputStream(
                 fileContent.getBytes(StandardCharsets.UTF_8))) {
            return read(inputStream);
        }
    }

    /**
     * Every read path ends here: the layout parses the UTF-8 stream into a new config, and the
     * result has no location.
     */
    @SneakyThrows
    private static PropertiesConfig read(final InputStream inputStream) {
        final PropertiesConfiguration config = new ConversionPropertiesConfiguration();
        final PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
        layout.load(config, new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        return PropertiesConfig.builder()
            .config(config)
            .layout(layout)
            .build();
    }

    @SneakyThrows
    public PropertiesConfig load() {
        // Overlays the file's values on top of what is already held, such as defaults; an absent
        // file changes nothing, and this is returned for chaining.
        FileSystemResource resource = new FileSystemResource(location);
        if (resource.exists()) {
            fill(new FileSystemResource(location));
        }
        return this;
    }

}

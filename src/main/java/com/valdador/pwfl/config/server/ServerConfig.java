/*
 * Manages config/server.properties under the home directory, seeded from the classpath defaults.
 * At construction the defaults are read, the user's file is overlaid on them, and the file is
 * rewritten only when the merged text differs, so new default keys appear in it. properties maps
 * the in-memory state. update reloads the file first, applies the change and saves only when the
 * mapped value changed.
 */
package com.valdador.pwfl.config.server;

import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.config.properties.PropertiesConfig;

import java.io.IOException;
import java.util.function.UnaryOperator;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

@Component
public class ServerConfig {

    private static final ClassPathResource DEFAULTS = new ClassPathResource("config-defaults/server.properties");
    private static final String            LOCATION = "config/server.properties";

    private final PropertiesConfig config;

    ServerConfig(final HomeDirectory homeDirectory) throws IOException {
        this.config = PropertiesConfig.read(DEFAULTS).withLocation(homeDirectory.path(LOCATION));
        this.config.load();
        if (this.config.requiresUpdate()) {
            this.config.save();
        }
    }

    public ServerProperties properties() {
        return config.mapInto(ServerProperties.class);
    }

    public void update(UnaryOperator<ServerProperties> update) {
        this.config.load();
        ServerProperties current = this.config.mapInto(ServerProperties.class);
        ServerProperties updated = update.apply(current);
        // Record equality compares the mapped values, so an operator that returns an equal record
        // causes no write.
        if (!current.equals(updated)) {
            this.config.fill(updated);
            this.config.save();
        }
    }

}

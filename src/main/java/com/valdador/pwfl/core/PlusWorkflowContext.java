/*
 * Spring configuration that builds the plugin framework configuration from the classpath resource
 * valdador-plugins.xml. When the home directory is not explicitly set, it reads the legacy
 * configuration through the servlet context and logs a warning. Otherwise it reads from
 * data/plugins under the home directory and sets a work directory. The work directory is a
 * per-node subfolder when Environment finds a node id.
 */
package com.valdador.pwfl.core;

import com.valdador.plugin.framework.config.FrameworkConfiguration;
import com.valdador.plugin.framework.config.FrameworkConfigurationParser;
import com.valdador.pwfl.config.Environment;
import com.valdador.pwfl.config.home.HomeDirectory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import jakarta.servlet.ServletContext;

import lombok.NonNull;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

@Slf4j
@Configuration
public class PlusWorkflowContext {

    @Bean
    @SneakyThrows
    public FrameworkConfiguration pluginFrameworkConfiguration(HomeDirectory homeDirectory, ServletContext servletContext) {
        Resource configResource = new ClassPathResource("valdador-plugins.xml");
        FrameworkConfigurationParser parser = new FrameworkConfigurationParser(configResource);

        if (!homeDirectory.isExplicitlySet()) {
            log.warn("Using legacy plugin configuration. Consider migrating to Home directory config.");
            return parser.read(servletContext);
        }

        // With node id n1 the work directory becomes data/plugins/nodes/n1 under the home
        // directory; with no node id it is data/plugins itself.
        File pluginHomeDirectory = homeDirectory.createDirectory("data/plugins").toFile();
        File workDirectory = Environment.findNodeId()
                .map(nodeId -> createChildDirectory(nodeId, pluginHomeDirectory))
                .orElse(pluginHomeDirectory);

        return parser
                .read(pluginHomeDirectory)
                .withWorkDirectory(workDirectory);
    }

    @SneakyThrows
    @NonNull
    private static File createChildDirectory(String nodeId, File pluginHomeDirectory) {
        Path dir = pluginHomeDirectory.toPath().resolve(Path.of("nodes", nodeId));
        // Files.createDirectories also succeeds when the folders already exist, so each later
        // startup reuses the same node folder.
        Files.createDirectories(dir);
        return dir.toFile();
    }
}

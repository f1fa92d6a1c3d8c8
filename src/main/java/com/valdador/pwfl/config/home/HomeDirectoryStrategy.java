/*
 * Ordered sources for the home directory: a classpath properties file, an environment lookup, a
 * servlet init parameter, and a fallback next to the web root. Each constant pairs a
 * user-configuration flag with a function that reads a raw location string from the servlet
 * context.
 */
package com.valdador.pwfl.config.home;

import com.valdador.pwfl.config.Environment;

import jakarta.servlet.ServletContext;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.io.IOUtils;
import org.springframework.util.StringUtils;

@AllArgsConstructor
public enum HomeDirectoryStrategy {

    PROPERTIES_FILE(true,
            context -> {
                ClassLoader classLoader = context.getClassLoader();
                InputStream stream = classLoader.getResourceAsStream("plusworkflow-home.properties");
                try {
                    Properties properties = new Properties();
                    properties.load(stream);
                    return properties.getProperty(HomeDirectory.HOME_DIRECTORY);
                } catch (Exception e) {
                    // A missing resource makes load fail on the null stream, and an unreadable
                    // file fails too; both yield null, so the next strategy is tried.
                    return null;
                } finally {
                    IOUtils.closeQuietly(stream);
                }
            }),

    ENVIRONMENT(true,
            context -> Environment.get(HomeDirectory.HOME_DIRECTORY)),

    CONFIG_PARAM(true,
            context -> context.getInitParameter(HomeDirectory.HOME_DIRECTORY)),

    DEFAULT(false,
            context -> StringUtils.cleanPath(context.getRealPath("/") + "../PlusWorkflow Home"));

    @Getter
    boolean userConfig;

    Function<ServletContext, String> resolve;

    /**
     * Null from the function gives empty. Otherwise a relative value such as home under root
     * /app/web becomes /app/web/home/system, since a system subdirectory is always appended.
     */
    Optional<HomeDirectoryResult> resolve(Path root, ServletContext context) {
        return Optional.ofNullable(resolve.apply(context))
                .map(Paths::get)
                .map(path -> path.isAbsolute() ? path : root.resolve(path))
                .map(path -> path.resolve("system"))
                .map(Path::normalize)
                .map(this::resolved);
    }

    HomeDirectoryResult resolved(Path path) {
        return new HomeDirectoryResult(this, path);
    }

}

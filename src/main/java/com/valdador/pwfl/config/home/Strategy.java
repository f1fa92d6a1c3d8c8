/*
 * Works out the home directory from a servlet context by one of four lookups: an environment
 * value, a classpath properties file, a servlet init parameter, or a default folder beside the web
 * application's real path. Each constant pairs a user-configuration flag with its lookup function.
 * The resolve method turns a non-null lookup result into a normalized path and wraps it, together
 * with the constant, in a HomeDirectoryResult.
 */
package com.valdador.pwfl.config.home;

import com.valdador.pwfl.config.Environment;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

import jakarta.servlet.ServletContext;

import lombok.AllArgsConstructor;

import org.apache.commons.io.IOUtils;
import org.springframework.util.StringUtils;

@AllArgsConstructor
public enum Strategy {

	ENVIRONMENT(true, context -> Environment.get("plusworkflow.home")), PROPERTIES_FILE(true, context -> {
		ClassLoader classLoader = context.getClassLoader();
		InputStream stream = classLoader.getResourceAsStream("plusworkflow-home.properties");
		try {
			Properties properties = new Properties();
			properties.load(stream);
			return properties.getProperty("plusworkflow.home");
		} catch (Exception ex) {
			// Any failure while loading gives null, so this strategy yields an empty result. A
			// missing resource fails here too, because its stream is null.
			return null;
		} finally {
			IOUtils.closeQuietly(stream);
		}
	}), CONFIG_PARAM(true, context -> context.getInitParameter("plusworkflow.home")), DEFAULT(false, context -> {
		// cleanPath collapses the "..", so a real path of "/srv/app/" gives "/srv/PlusWorkflow
		// Home".
		return StringUtils.cleanPath(context.getRealPath("/") + "../PlusWorkflow Home");
	});

    /**
     * False only for DEFAULT; the other three read a value that a user supplies.
     */
    boolean userConfig;
	Function<ServletContext, String> resolve;

	Optional<HomeDirectoryResult> resolve(Path root, ServletContext context) {
		// A null lookup gives an empty Optional. A relative value such as "home" with root "/opt"
		// becomes "/opt/home" before normalizing.
		return Optional.ofNullable(resolve.apply(context)).map(value -> Paths.get(value))
				.map(path -> path.isAbsolute() ? path : root.resolve(path))
				.map(Path::normalize)
				.map(this::resolved);
	}

	HomeDirectoryResult resolved(Path path) {
		return new HomeDirectoryResult(this, path);
	}
    public boolean isUserConfig() {
        return userConfig;
    }
}

/*
 * Picks the home directory by trying each HomeDirectoryStrategy in declaration order against the
 * servlet context, keeping the first that yields a path and logging which strategy produced it.
 */
package com.valdador.pwfl.config.home;

import jakarta.servlet.ServletContext;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
class HomeDirectoryResolver {

    public static HomeDirectoryResult resolve(ServletContext servletContext) {
        // Relative locations from any strategy are resolved against the web application's real
        // root path.
        Path root = Paths.get(servletContext.getRealPath("."));

        // The stream is lazy, so once one strategy returns a value, later strategies are never
        // consulted.
        return Stream.of(HomeDirectoryStrategy.values())
                .map(strategy -> strategy.resolve(root, servletContext))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .map((result) -> {
                    log.info("Resolved home directory to [{}] using {} strategy",
                            result.getPath(),
                            result.getStrategy());
                    return result;
                })
                .orElseThrow(IllegalStateException::new);
    }

}

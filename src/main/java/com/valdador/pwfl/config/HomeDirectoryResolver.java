/*
 * Chooses the home directory by trying strategies in declaration order: a value from Environment,
 * then the servlet init parameter, then a fixed folder next to the deployed application. The first
 * strategy that yields a non-null string wins. Its path is made absolute against the application's
 * real root, normalized, and wrapped with a flag for whether it came from user configuration.
 */
package com.valdador.pwfl.config;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import jakarta.servlet.ServletContext;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Value;
import lombok.extern.slf4j.Slf4j;

/**
 * Strategia determinujaca location 'home' dir dla aplikacji PWFL.
 */
@Value
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
final class HomeDirectoryResolver {

    public static HomeDirectory resolve(ServletContext servletContext) {
        // Relative configured paths are resolved against this root, the real path of the web
        // application directory.
        final Path root = Paths.get(servletContext.getRealPath("."));
        return Stream.of(Strategy.values())
                .map(it -> it.resolve(root, servletContext))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .findFirst()
                .map(resolved -> {
                    log.info("Resolved home directory to [{}] using {} strategy",
                            resolved.getPath(), resolved.getStrategy());
                    return resolved.homeDirectory();
                }).orElseThrow(IllegalStateException::new);
    }

    @AllArgsConstructor
    private enum Strategy {
        ENVIRONMENT(true, it -> Environment.get(HomeDirectory.HOME_DIRECTORY)),
        CONFIG_PARAM(true, it -> it.getInitParameter(HomeDirectory.HOME_DIRECTORY)),
        DEFAULT(false, it -> it.getRealPath("../PlusWorkflow Home"));

        /**
         * True for ENVIRONMENT and CONFIG_PARAM and false for DEFAULT; passed on as
         * HomeDirectory's explicitlySet.
         */
        @Getter
        boolean userConfig;
        Function<ServletContext, String> resolve;

        /**
         * A null lookup gives an empty Optional so the next strategy is tried; for example, "home"
         * with root /app/. becomes /app/home after normalizing.
         */
        Optional<ResolvedWith> resolve(Path root, ServletContext context) {
            return Optional.ofNullable(resolve.apply(context))
                    .map(Paths::get)
                    .map(path -> path.isAbsolute() ? path : root.resolve(path))
                    .map(Path::normalize)
                    .map(this::resolved);
        }

        ResolvedWith resolved(Path path) {
            return new ResolvedWith(this, path);
        }
    }

    @Value
    private static class ResolvedWith {
        Strategy strategy;
        Path path;

        HomeDirectory homeDirectory() {
            return new HomeDirectory(path, strategy.isUserConfig());
        }
    }
}

/*
 * Looks for log4j2.xml in the home directory's config folder and yields its path if found.
 */
package com.valdador.pwfl.config.logging;

import com.valdador.pwfl.config.home.HomeDirectory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
class Log4jPathResolver {

    private static final String FILE = "log4j2.xml";
    private static final String CONFIG_PATH = "config";

    static Optional<Path> resolve(HomeDirectory homeDirectory) {
        Path homePath = homeDirectory.path(CONFIG_PATH);
        if (Files.exists(homePath)) {
            File[] files = homePath.toFile().listFiles();
            // Names are trimmed and compared ignoring case, so Log4j2.XML also matches; listing
            // order decides if several qualify.
            return Stream.of(files)
                    .filter(file -> file.getName().trim().toLowerCase().equals(FILE.toLowerCase()))
                    .map(File::toPath)
                    .peek((path) -> log.info("Found log4j file [{}]", path.toString()))
                    .findFirst();
        }
        // With no config folder, the caller falls back to the classpath default.
        return Optional.empty();
    }

}

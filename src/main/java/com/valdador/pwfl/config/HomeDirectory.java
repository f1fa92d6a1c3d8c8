/*
 * Holds the application's home directory as a normalized absolute path, created on construction,
 * together with a flag for whether it came from user configuration. path and createDirectory
 * resolve relative names inside it, and resolve delegates to HomeDirectoryResolver to choose the
 * location from the servlet context.
 */
package com.valdador.pwfl.config;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import jakarta.servlet.ServletContext;

import lombok.SneakyThrows;
import lombok.Value;

/**
 * Reprezentuje configuracje home directory
 *
 */
@Value
public final class HomeDirectory {

    /**
     * Nazwa parametru ktory wskazuje na lokalizacje home.
     */
    public static final String HOME_DIRECTORY = "plusworkflow.home";

    private final Path location;

    private final boolean explicitlySet;

    @SneakyThrows
    HomeDirectory(Path location, boolean explicitlySet) {
        // Relative locations are rejected with IllegalArgumentException; the directory tree is
        // created eagerly, and IO errors are rethrown unchecked.
        Preconditions.checkArgument(location.isAbsolute());
        this.location = location.normalize();
        this.explicitlySet = explicitlySet;
        Files.createDirectories(this.location);
    }

    public Path createDirectory(String relativePath) throws IOException {
        Path directory = path(relativePath);
        Files.createDirectories(directory);
        return directory;
    }

    /**
     * Refuses any result outside home: with home /srv/home, "logs/../conf" gives /srv/home/conf,
     * while "../etc" gives /srv/etc and is rejected.
     */
    public Path path(String relativePath) {
        final Path path = Paths.get(relativePath).normalize();
        final Path directory = location.resolve(path).normalize();
        // upewnij sie, ze relativePath nie wychodzi poza katalog home (../)
        Preconditions.checkArgument(directory.startsWith(location));
        return directory;
    }

    @SneakyThrows
    public static HomeDirectory resolve(ServletContext context) {
        return HomeDirectoryResolver.resolve(context);
    }
}

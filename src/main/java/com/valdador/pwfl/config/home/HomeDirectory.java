package com.valdador.pwfl.config.home;

import com.google.common.base.Preconditions;

import jakarta.servlet.ServletContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import lombok.SneakyThrows;
import lombok.Value;

/**
 * Manages location of home directory for given application. Home directory is where
 * runtime configurations, data and other resources needed to run application, live.
 *
 */
@Value
public class HomeDirectory {

    /**
     * Name of constant that should point to home directory in application
     * configurations. Can be defined in one of the sources, i.e.
     * <ul>
     * <li>properties file in classpath</li>
     * <li>environment property</li>
     * <li>servlet init parameter</li>
     * </ul>
     *
     */
    public static final String HOME_DIRECTORY = "plusworkflow.home";

    /**
     * Set by every constructor call, so the most recently constructed home directory wins.
     * getInstance throws NullPointerException until one has been built.
     */
    private static HomeDirectory INSTANCE;

    Path location;

    boolean explicitlySet;

    @SneakyThrows
    HomeDirectory(Path location, boolean explicitlySet) {
        // Relative locations are rejected with IllegalArgumentException before any directory is
        // created.
        Preconditions.checkArgument(location.isAbsolute());
        this.location = location.normalize();
        this.explicitlySet = explicitlySet;

        // Creates the home directory and any missing parents. An IOException is rethrown
        // unchecked, and INSTANCE then stays unchanged.
        Files.createDirectories(this.location);
        INSTANCE = this;
    }

    public static HomeDirectory getInstance() {
        return Objects.requireNonNull(INSTANCE);
    }

    /**
     * Creates directory under path relative from home directory location.
     *
     * @throws IOException
     */
    public Path createDirectory(String relativePath) throws IOException {
        Path directory = path(relativePath);
        Files.createDirectories(directory);
        return directory;
    }

    /**
     * Creates directory under path relative from parent of home directory location.
     *
     * @throws IOException
     */
    public Path createInParentDirectory(String relativePath) throws IOException {
        // The path is resolved against location without normalizing, so "backup" with home
        // /opt/pw/system returns /opt/pw/system/../backup.
        Path path = Paths.get("..", relativePath).normalize();
        Path directory = location.resolve(path);
        Files.createDirectories(directory);
        return directory;
    }

    /**
     * Resolves path relative to home directory location.
     *
     */
    public Path path(String relativePath) {
        // An absolute argument replaces location on resolve, so the check below rejects it unless
        // it lies under home; the joined path is normalized so parent steps cannot leave home.
        Path path = location.resolve(Paths.get(relativePath).normalize()).normalize();
        Preconditions.checkArgument(path.startsWith(location));
        return path;
    }

    public static HomeDirectoryResult resolve(ServletContext context) {
        return HomeDirectoryResolver.resolve(context);
    }

}

package com.valdador.pwfl.config.home;

import java.nio.file.Path;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * The home directory path found by a resolution strategy, with that strategy.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class HomeDirectoryResult {

    Enum<?> strategy;

    Path path;

    /**
     * Whether the path comes from user configuration rather than the default.
     */
    boolean userConfig;

    HomeDirectoryResult(HomeDirectoryStrategy strategy, Path path) {
        this(strategy, path, strategy.isUserConfig());
    }

    HomeDirectoryResult(Strategy strategy, Path path) {
        this(strategy, path, strategy.isUserConfig());
    }

    public HomeDirectory getHomeDirectory() {
        return new HomeDirectory(path, userConfig);
    }
}

/*
 * Loads Redis connection settings from config/redis.properties under the directory named by the
 * plusworkflow.home system property, or gives a localhost:6379 default. read() maps the file into
 * RedisProperties and writes the file back only when PropertiesConfig reports that it needs an
 * update compared with the content just read. A missing file raises FileNotFoundException through
 * SneakyThrows, even though the method declares no checked exception.
 */
package com.valdador.pwfl.cache.redis;

import com.valdador.pwfl.config.properties.PropertiesConfig;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

/**
 * Resolver used to read {@link RedisProperties} from Plusworkflow catalog
 */
public class RedisPropertiesResolver {

    static final String CONFIG_FILE_PATH = "config/redis.properties";

    @SneakyThrows
    public static RedisProperties read() {
        // If plusworkflow.home is not set, Paths.get receives null and throws
        // NullPointerException.
        Path path = Paths.get(System.getProperty("plusworkflow.home"), CONFIG_FILE_PATH);
        if (!Files.exists(path)) {
            throw new FileNotFoundException(CONFIG_FILE_PATH);
        }
        final String currentFileContent = FileUtils.readFileToString(path.toFile(), StandardCharsets.UTF_8);
        final PropertiesConfig properties = PropertiesConfig.read(currentFileContent).withLocation(path);
        final RedisProperties redisConfig = properties.mapInto(RedisProperties.class);
        properties.fill(redisConfig);

        if (properties.requiresUpdate(currentFileContent)) {
            properties.save();
        }
        return redisConfig;
    }

    public static RedisProperties defaultConfig() {
        return RedisProperties.builder()
                .hostname("localhost")
                .port(6379)
                .build();
    }

}

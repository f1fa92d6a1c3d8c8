/*
 * Reads and writes the Elasticsearch connection settings kept in config/elastic.properties under
 * the directory named by the plusworkflow.home system property. read maps the file into
 * ElasticProperties and may rewrite the file, while update applies a caller's change and writes
 * the result back.
 */
package com.valdador.pwfl.indexer.client.config;

import com.valdador.pwfl.config.properties.PropertiesConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.function.UnaryOperator;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

public class ElasticPropertiesResolver {

    static final String CONFIG_FILE_PATH = "config/elastic.properties";

    @SneakyThrows
    public static ElasticProperties read() {
        // Paths.get throws NullPointerException when plusworkflow.home is unset; @SneakyThrows
        // lets checked IO errors escape undeclared.
        Path path = Paths.get(System.getProperty("plusworkflow.home"), CONFIG_FILE_PATH);
        if (!Files.exists(path)) {
            // With no file, the defaults are disabled, localhost and port 9200, and no file is
            // created.
            return defaultConfig();
        }
        String currentFileContent = FileUtils.readFileToString(path.toFile(), StandardCharsets.UTF_8);
        PropertiesConfig properties = PropertiesConfig.read(currentFileContent).withLocation(path);
        ElasticProperties elasticConfig = properties.mapInto(ElasticProperties.class);
        // fill writes the mapped values back into the config; the file is saved only when
        // requiresUpdate reports a difference from the text just read.
        properties.fill(elasticConfig);
        if (properties.requiresUpdate(currentFileContent)) {
            properties.save();
        }
        return elasticConfig;
    }

    @SneakyThrows
    public static void update(UnaryOperator<ElasticProperties> update) {
        Path path = Paths.get(System.getProperty("plusworkflow.home"), CONFIG_FILE_PATH);
        PropertiesConfig config;
        
        if (Files.exists(path)) {
            String currentFileContent = FileUtils.readFileToString(path.toFile(), StandardCharsets.UTF_8);
            config = PropertiesConfig.read(currentFileContent).withLocation(path);
        } else {
            // A missing file maps from empty content, and the file is created on the first real
            // change.
            config = PropertiesConfig.read("").withLocation(path);
        }
        
        ElasticProperties current = config.mapInto(ElasticProperties.class);
        ElasticProperties updated = update.apply(current);
        
        // Relies on ElasticProperties equality; a result equal to the current values writes
        // nothing.
        if (!current.equals(updated)) {
            config.fill(updated);
            
            StringBuilder newContent = new StringBuilder();
            Iterator<String> allKeys = config.getConfig().getKeys();
            while(allKeys.hasNext()) {
                String key = allKeys.next();
                Object value = config.getConfig().getProperty(key);
                // Null or empty values are dropped, so a key cleared by the update vanishes from
                // the file; only key=value lines in the config's key order are written, so
                // comments and blank lines from the old file are lost.
                if (value != null && !value.toString().isEmpty()) {
                    newContent.append(key).append("=").append(value).append("\n");
                }
            }
            FileUtils.writeStringToFile(path.toFile(), newContent.toString(), StandardCharsets.UTF_8);
        }
    }

    private static ElasticProperties defaultConfig() {
        return ElasticProperties.builder().enabled(false).hostname("localhost").port(9200).build();
    }
}

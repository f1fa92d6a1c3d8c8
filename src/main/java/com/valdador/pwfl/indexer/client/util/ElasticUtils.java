/*
 * Derives index names from a fixed prefix, an optional environment name read from the
 * configuration wrapper, and any suffix parts the caller passes.
 */
package com.valdador.pwfl.indexer.client.util;

import com.valdador.pwfl.indexer.client.config.ElasticConfigWrapper;
import com.valdador.pwfl.indexer.model.IndexPrefix;

import java.util.Optional;

public class ElasticUtils {
    // Builds "[environment_]prefix[_part...]" in lower case
    public static String buildIndexName(IndexPrefix prefix, String... parts) {
        StringBuilder result = new StringBuilder();
        Optional<String> environment = ElasticConfigWrapper.getEnvironmentName();
        environment.ifPresent(env -> result.append(env).append("_"));
        result.append(prefix.getName());
        // With no parts the loop adds nothing, so the name never ends in a trailing underscore.
        for (String part : parts) {
            result.append("_");
            result.append(part);
        }
        // Lower-casing also covers mixed-case input; environment "Dev", PROCESS and part "Q1" give
        // "dev_process_q1".
        return result.toString().toLowerCase();
    }
}

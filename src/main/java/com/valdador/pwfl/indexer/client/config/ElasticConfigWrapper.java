/*
 * Static access to the ElasticConfig Spring bean for code outside dependency injection; each call
 * looks the bean up again, and a null environment name becomes an empty Optional.
 */
package com.valdador.pwfl.indexer.client.config;

import com.valdador.pwfl.util.SpringContext;

import java.util.Optional;

public class ElasticConfigWrapper {

    private static ElasticConfig bean() {
        return SpringContext.getBean(ElasticConfig.class);
    }

    public static Optional<String> getEnvironmentName() {
        return Optional.ofNullable(bean().getEnvironmentName());
    }

    public static boolean isEnabled() {
        return bean().isEnabled();
    }
}

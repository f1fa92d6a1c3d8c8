/*
 * Registry of DefaultViewProvider beans keyed by string, filled at startup from the Spring context
 * and open to later registration and removal. prepare runs after the context is injected, so
 * getApplicationContext is available there, and it keys each bean by its class name.
 */
package com.valdador.pwfl.administration.user.defaultView;

import com.valdador.plugin.framework.defaultView.DefaultViewProvider;
import com.valdador.plugin.framework.defaultView.DefaultViewProviderRegistry;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
class DefaultViewProviderRegistryImpl extends ApplicationObjectSupport
        implements DefaultViewProviderRegistry {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * Concurrent map, so registration may happen while other threads read; a key maps to at most
     * one provider.
     */
    private final Map<String, DefaultViewProvider> providers = new ConcurrentHashMap<>();

    @PostConstruct
    void prepare() {
        Map<String, DefaultViewProvider> providers =
                getApplicationContext().getBeansOfType(DefaultViewProvider.class);
        for (DefaultViewProvider provider: providers.values()) {
            registerProvider(provider.getClass().getName(), provider);
        }
    }

    @Override
    public List<DefaultViewProvider> getAll() {
        // Returns an unmodifiable snapshot in the map's unspecified iteration order, so callers
        // cannot rely on provider order.
        return providers.values().stream().toList();
    }

    public Optional<DefaultViewProvider> findByKey(String key) {
        // Rejects null, empty and whitespace-only keys, whereas unregisterProvider only rejects
        // null.
        Assert.hasText(key, "Key must not be empty");
        return Optional.ofNullable(providers.get(key));
    }

    /**
     * The provider must be unique within DefaultViewProviderRegistry by key.
     */
    public void registerProvider(String key, DefaultViewProvider provider) {
        Assert.notNull(provider, "Provider must not be null");
        logger.info("Registering provider [{}:{}] in registry", key,
                provider.getClass().getName());
        // A duplicate key replaces the earlier provider; the warning is the only sign of it.
        if (providers.put(key, provider) != null) {
            logger.warn("Provider with key [{}] is already registered within DefaultViewProviderRegistry", key);
        }
    }

    public void unregisterProvider(String key) {
        Assert.notNull(key, "Key must not be null");
        logger.info("Unregistering provider with key [{}] from registry", key);
        if (providers.remove(key) == null) {
            logger.warn("Provider with key [{}] was not registered within DefaultViewProviderRegistry", key);
        }
    }
}

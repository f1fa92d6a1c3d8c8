package com.valdador.plugin.framework.defaultView;

import java.util.List;
import java.util.Optional;

/**
 * The default view providers of the system and of plugins, by key.
 */
public interface DefaultViewProviderRegistry {

    List<DefaultViewProvider> getAll();

    Optional<DefaultViewProvider> findByKey(String key);

    void registerProvider(String key, DefaultViewProvider provider);

    void unregisterProvider(String key);

}

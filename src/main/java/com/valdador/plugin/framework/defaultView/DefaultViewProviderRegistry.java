package com.valdador.plugin.framework.defaultView;

import java.util.List;

/**
 * The default view providers of the system and of plugins, by key.
 */
public interface DefaultViewProviderRegistry {

    List<DefaultViewProvider> getAll();

}

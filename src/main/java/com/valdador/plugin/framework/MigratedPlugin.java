package com.valdador.plugin.framework;

import java.util.Set;

/**
 * Keys of former plugins whose features are now part of the system: they are neither loaded nor
 * required.
 */
public final class MigratedPlugin {

    private static final Set<String> KEYS = Set.of(
            "com.valdador.plugin-dashboard",
            "com.valdador.plugin-favourites",
            "com.valdador.plugin-plusworkflow-gadgets");

    private MigratedPlugin() {
    }

    public static boolean contains(String pluginKey) {
        return pluginKey != null && KEYS.contains(pluginKey);
    }

}

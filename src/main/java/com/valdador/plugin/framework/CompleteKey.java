package com.valdador.plugin.framework;

/**
 * Key of a plugin's module, unique in the system: the plugin key and the module key joined by a
 * colon, e.g. "com.valdador.plugin-dashboard:introduction-gadget".
 */
public final class CompleteKey {

    private final String pluginKey;

    private final String moduleKey;

    public CompleteKey(String pluginKey, String moduleKey) {
        this.pluginKey = pluginKey;
        this.moduleKey = moduleKey;
    }

    public String getCompleteKey() {
        return pluginKey + ":" + moduleKey;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CompleteKey && getCompleteKey().equals(((CompleteKey) obj).getCompleteKey());
    }

    @Override
    public int hashCode() {
        return getCompleteKey().hashCode();
    }

    @Override
    public String toString() {
        return getCompleteKey();
    }
}

package com.valdador.plugin.framework.web.support;

import com.valdador.plugin.framework.Plugin;

/**
 * A link to a web resource of a plugin: the plugin's resources are served under
 * "/plugin/{plugin key}/".
 */
public class ScopedWebLink implements WebLink {

    private final Plugin plugin;

    private final String link;

    public ScopedWebLink(Plugin plugin, String link) {
        this.plugin = plugin;
        this.link = link;
    }

    @Override
    public String getPath() {
        return "/plugin/" + plugin.getKey() + (link.startsWith("/") ? link : "/" + link);
    }

    @Override
    public String toString() {
        return getPath();
    }
}

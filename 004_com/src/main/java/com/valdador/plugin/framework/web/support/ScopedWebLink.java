package com.valdador.plugin.framework.web.support;

import com.valdador.plugin.framework.Plugin;

import org.springframework.util.Assert;

/**
 * A link to a web resource of a plugin: the plugin's resources are served under
 * "/plugin/{plugin key}/".
 */
public class ScopedWebLink implements WebLink {

    private final Plugin plugin;

    private final String link;

    public ScopedWebLink(Plugin plugin, String link) {
        Assert.notNull(plugin, "[Assertion failed] - this argument is required; it must not be null");
        Assert.notNull(link, "[Assertion failed] - this argument is required; it must not be null");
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

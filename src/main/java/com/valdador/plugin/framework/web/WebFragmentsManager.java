package com.valdador.plugin.framework.web;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.web.support.Menu;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.plugin.framework.web.support.MenuItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Web fragments (menu entries and groups) that the system and the active plugins declare as
 * {@link MenuItem} beans of their Spring contexts, by section.
 */
@Component
public class WebFragmentsManager {

    private final ApplicationContext hostContext;

    private final PluginFramework pluginFramework;

    @Autowired
    public WebFragmentsManager(ApplicationContext hostContext, PluginFramework pluginFramework) {
        this.hostContext = hostContext;
        this.pluginFramework = pluginFramework;
    }

    /**
     * The entries (no groups) of the section, in order; conditions not yet applied.
     */
    public List<MenuEntry> getMenuEntries(String section) {
        return getItems(section).stream()
                .filter(MenuEntry.class::isInstance)
                .map(MenuEntry.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * All items (entries and groups) of the section, in order; conditions not yet applied.
     */
    public Menu getMenu(String section) {
        return new Menu(getItems(section));
    }

    private List<MenuItem> getItems(String section) {
        List<MenuItem> items = new ArrayList<>(hostContext.getBeansOfType(MenuItem.class).values());
        for (Plugin plugin : pluginFramework.getPlugins()) {
            if (plugin.isActive() && plugin.getContext() != null) {
                // getBeansOfType reads the plugin's own context only, not its parent (the host)
                items.addAll(plugin.getContext().getBeansOfType(MenuItem.class).values());
            }
        }
        return items.stream()
                .filter(item -> section.equals(item.getSection()))
                .sorted(Comparator.comparingInt(MenuItem::getOrder))
                .collect(Collectors.toList());
    }
}

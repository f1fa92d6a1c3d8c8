/*
 * Reads licence resource paths from the plugin module's XML definition and, when enabled, loads
 * each one through the license service, keeping what was loaded so that disable can call remove on
 * each licence. initModule must run before enable, because enable walks the paths it collected. An
 * empty path set fails initialisation. If any resource fails to load, enable calls disable and
 * then throws, naming the failing path.
 */
package com.valdador.pwfl.license.plugin;

import com.google.common.collect.Sets;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.config.ModuleDefinition;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.pwfl.license.FeatureLicense;
import com.valdador.pwfl.license.LicenseService;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LicensesModule extends ModuleSupport<Void> {

    /**
     * NAME is the key this module type is registered under with the module factory.
     */
    public static final String NAME = "licences";

    private Set<String> resources = Sets.newHashSet();
    /**
     * Filled by enable and walked by disable.
     */
    private Set<FeatureLicense> loadedLicences = Sets.newHashSet();

    @Autowired
    LicenseService licenseService;

    protected void initModule() throws PluginsException {
        ModuleDefinition module = getDefinition();
        resources.addAll(readResources(module));
        if (resources.isEmpty()) {
            throw new PluginsException("No <resource> elements specified");
        }
    }

    private Set<String> readResources(ModuleDefinition module) {
        Set<String> resources = Sets.newHashSet();
        Element root = module.getElement();
        // getElementsByTagName matches resource elements at any depth below the module element,
        // not only direct children.
        NodeList resourcesNodes = root.getElementsByTagName("resource");
        for (int i = 0; i < resourcesNodes.getLength(); i++) {
            Element resourceNode = (Element) resourcesNodes.item(i);
            String resource = resourceNode.getTextContent();
            // Blank or whitespace-only text is skipped, and a repeated path is kept once because
            // the result is a set.
            if (StringUtils.hasText(resource)) {
                resources.add(resource);
            }
        }
        return resources;
    }

    public void enable() {
        for (String path : resources) {
            try {
                Resource resource = getPlugin().getResource(path);
                FeatureLicense feature = licenseService.loadFeatureLicense(resource);
                loadedLicences.add(feature);
            } catch (Exception e) {
                disable();
                throw new InvalidPluginException("Plugin '" + getPlugin().getKey() + "' contains invalid licence file: " + path);
            }
        }
    }

    public void disable() {
        for (FeatureLicense feature : loadedLicences) {
            feature.remove();
        }
    }

}

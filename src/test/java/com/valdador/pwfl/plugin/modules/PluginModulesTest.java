/*
 * Starts single-module plugins in a Spring-managed plugin framework that has the module types
 * ModulesRegistrar contributes, and checks the state and startup error each plugin ends in. Every
 * plugin is installed into the same framework instance. Plugins installed earlier in a test are
 * therefore visible to later ones, and each key is used only once.
 */
package com.valdador.pwfl.plugin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.framework.Plugin.PluginState;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.config.ModuleDefinition;
import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.core.OsgiPlugin;
import com.valdador.plugin.framework.util.XmlUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.w3c.dom.Element;

/**
 * Plugins started by the plugin framework with the module types of ModulesRegistrar: the "require"
 * module lets a plugin start only with the system or plugin version it needs.
 */
@SpringJUnitConfig({PluginFramework.class, ModulesRegistrar.class})
class PluginModulesTest {

    @Autowired
    private PluginFramework framework;

    // Builds a descriptor whose modules list holds one module, taken from the root element of the
    // given XML, then installs the plugin and returns it. Callers read its state straight after
    // install.
    private OsgiPlugin plugin(String key, String version, String module) throws Exception {
        PluginDescriptor descriptor = new PluginDescriptor(key, key, version);
        Element element = XmlUtils.createSecureDocumentBuilderFactory().newDocumentBuilder()
                .parse(new ByteArrayInputStream(module.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        descriptor.getModules().add(new ModuleDefinition(element));
        OsgiPlugin plugin = new OsgiPlugin(descriptor, getClass().getClassLoader());
        framework.install(plugin);
        return plugin;
    }

    @Test
    void requireModuleStartsOnlyPluginsWhoseRequiredVersionsArePresent() throws Exception {
        // the system is 1.0-SNAPSHOT (plusworkflow-version.properties)
        assertEquals(PluginState.ACTIVE, plugin("test.base", "2.1", "<require version=\"1.0\"/>").getState());

        // 99.0 is above the system version, so the plugin fails with a message naming both
        // versions.
        OsgiPlugin tooNew = plugin("test.new", "1.0", "<require version=\"99.0\"/>");
        assertEquals(PluginState.FAILED, tooNew.getState());
        assertEquals("System has version 1.0-SNAPSHOT but at least version 99.0 is required.", tooNew.getSystemStartupErrorMessage());

        // test.base was installed above at 2.1, which meets 2.0 but not 2.2. The check depends on
        // it being installed first.
        assertEquals(PluginState.ACTIVE, plugin("test.user", "1.0", "<require type=\"plugin\" key=\"test.base\" version=\"2.0\"/>").getState());
        OsgiPlugin old = plugin("test.old", "1.0", "<require type=\"plugin\" key=\"test.base\" version=\"2.2\"/>");
        assertEquals(PluginState.FAILED, old.getState());
        assertTrue(old.getSystemStartupErrorMessage().contains("at least version 2.2"));
        // test.new failed to start above, so a requirement on it counts as not available even
        // though it is installed.
        OsgiPlugin missing = plugin("test.orphan", "1.0", "<require type=\"plugin\" key=\"test.new\" version=\"1.0\"/>");
        assertEquals("Required plugin test.new with version 1.0 is not available.", missing.getSystemStartupErrorMessage());
    }

    @Test
    void unknownModuleOrSnapshotRequirementFailsThePlugin() throws Exception {
        // An element name with no registered module type fails the plugin instead of being
        // ignored. A required version ending in -SNAPSHOT is refused outright.
        assertEquals("Unknown module <no-such-module> in plugin test.unknown",
                plugin("test.unknown", "1.0", "<no-such-module/>").getSystemStartupErrorMessage());
        assertEquals("Required version must be a tag, not snapshot.",
                plugin("test.snapshot", "1.0", "<require version=\"1.0-SNAPSHOT\"/>").getSystemStartupErrorMessage());
    }
}

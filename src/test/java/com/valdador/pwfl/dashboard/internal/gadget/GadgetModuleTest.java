/*
 * Starts a Spring context holding the plugin framework and the gadget module beans, then installs
 * a plugin whose gadget descriptor is written to a temporary folder on the plugin's class path.
 * When the plugin starts, its gadget can be read from the registry under the combined key, with
 * its URL rooted at the plugin's path; stopping the plugin removes it. A descriptor without url
 * leaves the plugin failed and registers nothing. The dashboard cache is replaced by one that only
 * counts invalidations, so the number of recomputations on start and stop can be checked.
 */
package com.valdador.pwfl.dashboard.internal.gadget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.framework.Plugin.PluginState;
import com.valdador.plugin.framework.PluginFramework;
import com.valdador.plugin.framework.config.ModuleDefinition;
import com.valdador.plugin.framework.config.PluginDescriptor;
import com.valdador.plugin.framework.core.OsgiPlugin;
import com.valdador.plugin.framework.util.XmlUtils;
import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;
import com.valdador.pwfl.dashboard.internal.gadget.xml.JaxbGadgetDefinitionParser;
import com.valdador.pwfl.plugin.modules.ModulesRegistrar;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A plugin's gadget (module "gadget" of ModulesRegistrar) as the plugin framework starts and stops
 * it: the descriptor is read from the plugin's resources, the definition registered under
 * "plugin key:module key" with links under /plugin/{key}/, and the users' system dashboards are
 * recomputed.
 */
class GadgetModuleTest {

    /**
     * Counts the invalidateAll calls on the cache registered in startHost: starting one gadget
     * plugin brings it to 1 and stopping it to 2.
     */
    private final AtomicInteger dashboardInvalidations = new AtomicInteger();
    private AnnotationConfigApplicationContext host;

    @TempDir
    Path pluginRoot;

    @BeforeEach
    void startHost() {
        host = new AnnotationConfigApplicationContext();
        // the users' dashboard cache is only told to forget
        host.getBeanFactory().registerSingleton("userSystemDashboardCache", new UserSystemDashboardCache() {
            @Override
            public void invalidateAll() {
                dashboardInvalidations.incrementAndGet();
            }
        });
        // The cache singleton is registered before refresh, so it is already present when the
        // registered beans are created and wired.
        host.register(PluginFramework.class, ModulesRegistrar.class, GadgetDefinitionRegistry.class, MigratedGadget.class,
                JaxbGadgetDefinitionParser.class, DefaultGadgetPropertyFactory.class);
        host.refresh();
    }

    @AfterEach
    void stopHost() {
        host.close();
    }

    /**
     * Writes the descriptor to gadgets/hello.xml under the temporary root and describes a plugin
     * with one gadget module pointing at that path. The plugin's class loader has that root on its
     * path, so the module can load the file as a resource. The tests read the plugin's state right
     * after install, so installing is expected to start it.
     */
    private OsgiPlugin install(String key, String gadgetXml) throws Exception {
        Files.createDirectories(pluginRoot.resolve("gadgets"));
        Files.writeString(pluginRoot.resolve("gadgets/hello.xml"), gadgetXml);
        PluginDescriptor descriptor = new PluginDescriptor(key, key, "1.0");
        // The module element is parsed from a string; its definition attribute is the resource
        // path written above.
        descriptor.getModules().add(new ModuleDefinition(XmlUtils.createSecureDocumentBuilderFactory().newDocumentBuilder()
                .parse(new ByteArrayInputStream("<gadget key=\"hello\" definition=\"gadgets/hello.xml\"/>".getBytes(StandardCharsets.UTF_8)))
                .getDocumentElement()));
        // The test's class loader is the parent, so classes not under the temporary root come from
        // it.
        OsgiPlugin plugin = new OsgiPlugin(descriptor, new URLClassLoader(new URL[] {pluginRoot.toUri().toURL()}, getClass().getClassLoader()));
        host.getBean(PluginFramework.class).install(plugin);
        return plugin;
    }

    @Test
    void pluginGadgetIsRegisteredWhileThePluginRuns() throws Exception {
        OsgiPlugin plugin = install("test.gadgets", "<gadget><name>hello.name</name><url>hello/view</url>"
                + "<configuration><properties><property name=\"rows\" type=\"number\" value=\"3\"/></properties></configuration></gadget>");
        assertEquals(PluginState.ACTIVE, plugin.getState());

        GadgetDefinitionRegistry registry = host.getBean(GadgetDefinitionRegistry.class);
        // The registry key joins plugin key and module key with a colon: test.gadgets and hello
        // give test.gadgets:hello.
        GadgetDefinition gadget = registry.getByGadgetKey("test.gadgets:hello").orElseThrow();
        assertEquals("hello.name", gadget.getName());
        // The descriptor's relative url hello/view is placed under /plugin/test.gadgets/.
        assertEquals("/plugin/test.gadgets/hello/view", gadget.getUrl().getPath());
        // The number property's attribute value 3 comes back as a Number, so it is compared
        // through intValue.
        assertEquals(3, ((Number) gadget.getProperties()[0].getValue()).intValue());
        assertEquals(1, dashboardInvalidations.get());

        // Stopping unregisters the gadget and invalidates the dashboards a second time.
        host.getBean(PluginFramework.class).stop("test.gadgets");
        assertFalse(registry.getByGadgetKey("test.gadgets:hello").isPresent());
        assertEquals(2, dashboardInvalidations.get());
    }

    @Test
    void aGadgetWithoutUrlFailsItsPlugin() throws Exception {
        // The descriptor has a name but no url.
        OsgiPlugin plugin = install("test.bad", "<gadget><name>hello.name</name></gadget>");

        assertEquals(PluginState.FAILED, plugin.getState());
        // The message is also the assertion's failure text, so a different error shows in full.
        assertTrue(plugin.getSystemStartupErrorMessage().startsWith("Gadget definition [test.bad:hello] is invalid"),
                plugin.getSystemStartupErrorMessage());
        assertFalse(host.getBean(GadgetDefinitionRegistry.class).getByGadgetKey("test.bad:hello").isPresent());
    }
}

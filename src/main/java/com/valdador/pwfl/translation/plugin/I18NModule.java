package com.valdador.pwfl.translation.plugin;

import com.google.common.collect.Lists;
import com.valdador.plugin.framework.PluginContext;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.config.ModuleDefinition;
import com.valdador.plugin.framework.support.PluginContextBuilder;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;
import com.valdador.plugin.framework.util.XmlUtils;
import com.valdador.pwfl.translation.PropertiesTranslator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorRegistration;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.translation.support.MessageSourceTranslator;
import com.valdador.pwfl.translation.support.TranslatorDelegatingMessageSource;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * <p>Module responsible for plugin internationalization. It allow to register
 * messages for plugin, which is later available as {@link Translator} and service
 * <code>messageSource</code>.</p>
 *
 * <p>There are two modes for module: default and legacy. Legacy mode is active if
 * attribute <code>location</code> is set on <code>&lt;i18n&gt;</code>
 * module-definition. Otherwise default mode will be used.</p>
 *
 * <h3>Default mode</h3>
 *
 * <p>First, module searches for resource bundles named <code>locale/messages</code>
 * and <code>locale/messages_browser</code>. The second pattern is used for any
 * messages intended for browser-side. This files are contributed to
 * {@link TranslatorScope#BROWSER} scope. All other messages are stored as
 * server-side ({@link TranslatorScope#SERVER} scope).</p>
 *
 * <p>When bundles are not found, they are ignored.</p>
 *
 * <p>You can override default handling by specifying &lt;bundle&gt; elements inside
 * module definition. You cannot mix both mode. When you decide to do this, you should
 * specify bundle location and scope for it (the latter is optional and defaults to
 * {@link TranslatorScope#SERVER}). You can use attribute <code>encoding</code> to
 * specify resources encoding. Each specified bundle must exist. Consider following
 * definition:</p>
 *
 * <pre>
 * &lt;plugin key="my.plugin"&gt;
 * 	&lt;i18n&gt;
 * 		&lt;bundle location="translations" /&gt;
 * 		&lt;bundle location="translations_browser" scope="browser" /&gt;
 * 	&lt;/i18n&gt;
 * &lt;/plugin&gt;
 * </pre>
 *
 * <p>First bundle, <code>translations</code>, is loaded as server-side messages,
 * and second <code>translations_browser</code> as browser-side one.</p>
 *
 * <h3>Legacy mode</h3>
 *
 * <p>In the legacy mode there is single bundle for resources, which location is
 * configured by <code>location</code> attribute. We can specify several bundles
 * separated by comma. Optionally, <code>encoding</code> can be used. Unlike default
 * mode, here all messages are published as server-side, with the root
 * <code>messageSource</code> as fallback.</p>
 *
 * <p>This mode does not verify if bundle exists. When there is no such bundle
 * (or bundles), message lookup with {@link Translator} or <code>messageSource</code>
 * will fail, but plugin will start successfully anyway.</p>
 *
 * @see TranslatorRegistry
 */
public class I18NModule extends ModuleSupport<Void> implements PluginContextBuilder, MessageSourceAware {

    public static final String LOCATION_SUFFIX = ".properties";

    public static final String DEFAULT_SERVER = "locale/messages";
    public static final String DEFAULT_BROWSER = "locale/messages_browser";

    @Autowired
    private TranslatorRegistry registry;
    private boolean legacy;
    private MessageSource rootMessageSource;

    private List<ScopedTranslator> translators = Lists.newArrayList();
    private List<TranslatorRegistration> registered = Lists.newArrayList();

    @Override
    public void setMessageSource(MessageSource messageSource) {
        rootMessageSource = messageSource;
    }

    @Override
    protected void initModule() throws PluginsException {
        ModuleDefinition definition = getDefinition();
        if (ModuleHelper.hasAttribute("location", definition)) {
            initLegacy(definition);
        } else {
            List<Element> bundleElements = XmlUtils.getChildElements("bundle", definition.getElement());
            if (bundleElements.isEmpty()) {
                addDefaultTranslators();
            } else {
                addBundleTranslators(bundleElements);
            }
        }
    }

    /**
     * Legacy mode is flagged before anything else because createTranslator reads the flag to skip
     * the existence check for each location.
     */
    private void initLegacy(ModuleDefinition definition) {
        legacy = true;
        // getElementsByTagName also matches nested elements, so any <bundle> anywhere under <i18n>
        // is rejected in legacy mode.
        if (definition.getElement().getElementsByTagName("bundle").getLength() > 0) {
            throw new PluginsException("You cannot specify <bundle> elements when there is \"location\" attribute on " +
                "<i18n>!");
        }

        PropertiesTranslator translator = createTranslator(definition.getElement());
        // Messages missing from the legacy bundles fall back to the root message source.
        translator.setParent(new MessageSourceTranslator(rootMessageSource));

        addTranslator(translator, TranslatorScope.SERVER);
    }

    private PropertiesTranslator createTranslator(Element element) {
        // Encoding defaults to UTF-8 when the attribute is absent.
        String encoding = ModuleHelper.getAttribute("encoding", element, "UTF-8");

        String locationAttr = ModuleHelper.getAttribute("location", element, true);
        // A value such as "a,b" gives two basenames, "a" and "b", which are served by one
        // translator.
        String[] locations = StringUtils.commaDelimitedListToStringArray(locationAttr);

        PropertiesTranslator translator = createTranslator(locations);
        translator.setDefaultEncoding(encoding);
        return translator;
    }

    private PropertiesTranslator createTranslator(String... locations) {
        for (String location : locations) {
            // Outside legacy mode every location must exist as "<location>.properties", or
            // initialisation fails.
            if (!legacy && !getPlugin().getResource(location + LOCATION_SUFFIX).exists()) {
                throw new PluginsException("Messages resource [" + location + "] does not exists");
            }
        }

        PropertiesTranslator translator = new PropertiesTranslator();
        translator.setBasenames(locations);
        translator.setResourceLoader(getPlugin().getContext());
        translator.setTranslatedClassLoader(getPlugin().getClassLoader());
        return translator;
    }

    private void addTranslator(Translator translator, TranslatorScope scope) {
        translators.add(new ScopedTranslator(translator, scope));
    }

    private void addBundleTranslators(List<Element> bundles) {
        for (Element bundle : bundles) {
            // The scope is upper-cased before valueOf, so "browser" maps to BROWSER; a value that
            // matches no constant throws IllegalArgumentException.
            String scopeAttr = ModuleHelper.getAttribute("scope", bundle, "server");
            PropertiesTranslator translator = createTranslator(bundle);
            addTranslator(translator, TranslatorScope.valueOf(scopeAttr.toUpperCase()));
        }
    }

    /**
     * Each default bundle is checked here first, so a missing default is skipped instead of
     * failing in createTranslator.
     */
    private void addDefaultTranslators() {
        if (getPlugin().getResource(DEFAULT_SERVER + LOCATION_SUFFIX).exists()) {
            PropertiesTranslator translator = createTranslator(DEFAULT_SERVER);
            addTranslator(translator, TranslatorScope.SERVER);
        }

        if (getPlugin().getResource(DEFAULT_BROWSER + LOCATION_SUFFIX).exists()) {
            PropertiesTranslator translator = createTranslator(DEFAULT_BROWSER);
            addTranslator(translator, TranslatorScope.BROWSER);
        }
    }

    @Override
    public void buildContext(PluginContext pluginContext) {
        // Only SERVER translators back the plugin's "messageSource" bean; BROWSER bundles reach
        // clients only through the registry.
        List<Translator> translators = Lists.newArrayList();
        for (ScopedTranslator translator : this.translators) {
            if (translator.scope == TranslatorScope.SERVER) {
                translators.add(translator.translator);
            }
        }

        TranslatorDelegatingMessageSource ms = new TranslatorDelegatingMessageSource(translators);
        pluginContext.registerSingleton("messageSource", ms);
    }

    @Override
    public void enable() throws PluginsException {
        // Each registration is kept so that disable can unregister exactly what this module added.
        for (ScopedTranslator translator : translators) {
            TranslatorRegistration registration = registry.register(getPlugin().getKey(),
                translator.translator, translator.scope);
            registered.add(registration);
        }
    }

    @Override
    public void disable() throws PluginsException {
        // The registered list is cleared here, so a later enable starts from an empty list.
        for (TranslatorRegistration registration : registered) {
            registration.unregister();
        }
        registered.clear();
    }

    /**
     * Pairs a translator with the scope it is registered under.
     */
    static class ScopedTranslator {

        Translator translator;
        TranslatorScope scope;

        ScopedTranslator(Translator translator, TranslatorScope scope) {
            super();
            this.translator = translator;
            this.scope = scope;
        }

    }

}

/*
 * Resolves keys through a private subclass of the project's reloadable bundle message source.
 * Spring's NoSuchMessageException becomes NoTranslationException, so the base class's parent
 * fallback applies. Setters pass basenames, encoding and resource loader straight to that source.
 * The translator also reports its packages and class loader for registration, and getMessages
 * lists the merged properties for a locale as strings.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.i18n.BaseReloadableResourceBundleMessageSource;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.springframework.context.NoSuchMessageException;
import org.springframework.core.io.ResourceLoader;

/**
 * Translator over properties bundles (basenames as for Spring's reloadable message source).
 */
public class PropertiesTranslator extends AbstractTranslator implements PackageTranslator, ClassLoaderTranslator {

    private final BundleMessageSource messageSource = new BundleMessageSource();

    /**
     * CopyOnWriteArraySet lets packages be added while other threads iterate the set;
     * translatedPackages returns this live set, so later additions show there.
     */
    private final Set<String> translatedPackages = new CopyOnWriteArraySet<>();

    private ClassLoader translatedClassLoader;

    public PropertiesTranslator() {
        // With system-locale fallback off, a locale with no bundle of its own resolves against the
        // default bundle rather than the JVM locale's files.
        messageSource.setFallbackToSystemLocale(false);
    }

    public void setBasenames(String... basenames) {
        messageSource.setBasenames(basenames);
    }

    public void setDefaultEncoding(String defaultEncoding) {
        messageSource.setDefaultEncoding(defaultEncoding);
    }

    public void setResourceLoader(ResourceLoader resourceLoader) {
        messageSource.setResourceLoader(resourceLoader);
    }

    public void setTranslatedClassLoader(ClassLoader classLoader) {
        this.translatedClassLoader = classLoader;
    }

    public void addTranslatedPackage(String packageName) {
        translatedPackages.add(packageName);
    }

    @Override
    public Set<String> translatedPackages() {
        return translatedPackages;
    }

    @Override
    public ClassLoader translatedClassLoader() {
        return translatedClassLoader;
    }

    @Override
    protected String resolveMessage(String key, Locale locale, Object... args) throws NoTranslationException {
        try {
            return messageSource.getMessage(key, args, locale);
        } catch (NoSuchMessageException e) {
            throw new NoTranslationException(key, locale);
        }
    }

    @Override
    public Map<String, String> getMessages(Locale locale) {
        Map<String, String> messages = new LinkedHashMap<>();
        messageSource.getAllProperties(locale).forEach((k, v) -> messages.put(String.valueOf(k), String.valueOf(v)));
        return messages;
    }

    @Override
    public String toString() {
        return "PropertiesTranslator" + messageSource.getBasenameSet();
    }

    private static class BundleMessageSource extends BaseReloadableResourceBundleMessageSource {

        Properties getAllProperties(Locale locale) {
            Properties properties = getMergedProperties(locale).getProperties();
            // A locale without merged properties yields an empty set instead of null, so
            // getMessages returns an empty map.
            return properties != null ? properties : new Properties();
        }
    }
}

/*
 * Exposes the custom translations of one locale through the standard ResourceBundle interface.
 * Value lookups go through SystemTranslationService with source "custom-messages" and no scope.
 * The key list is read separately, from the CustomTranslationProvider bean fetched from the Spring
 * context. The nested Enumerator adapts that key list's iterator to the Enumeration that
 * ResourceBundle requires.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.dto.CustomTranslationDto;
import com.valdador.pwfl.util.SpringContext;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CustomResourceBundle extends ResourceBundle {

    /**
     * Source name for custom entries; addCustomTranslations in CustomTranslationServiceImpl stores
     * new entries under the same literal.
     */
    private final String customMessagesTranslatorName = "custom-messages";

    private SystemTranslationService service;
    private Locale locale;

    public CustomResourceBundle(SystemTranslationService service, final Locale locale) {
        this.service = service;
        this.locale = locale;
    }

    /**
     * Returning null marks the key as absent here, so ResourceBundle.getObject falls back to a
     * parent bundle or throws MissingResourceException.
     */
    @Override
    protected Object handleGetObject(String key) {
        return service.findTranslation(customMessagesTranslatorName, key, locale, null)
                .map(TranslationEntry::getValue)
                .orElse(null);
    }

    /**
     * The provider is looked up on every call, so the Spring context must be running; keys of any
     * parent bundle are not included.
     */
    @Override
    public Enumeration<String> getKeys() {
        CustomTranslationProvider customTranslationProvider = SpringContext.getBean(CustomTranslationProvider.class);
        List<CustomTranslationDto> customTranslations = customTranslationProvider.getCustomTranslations(this.locale);

        List<String> keys = customTranslations.stream()
                .map(CustomTranslationDto::getKey)
                .collect(Collectors.toList());

        return new Enumerator(keys.iterator());
    }

    public static class Enumerator implements Enumeration<String> {

        private final Iterator<String> iterator;

        public Enumerator(Iterator<String> iterator) {
            this.iterator = iterator;
        }

        @Override
        public boolean hasMoreElements() {
            return iterator.hasNext();
        }

        @Override
        public String nextElement() {
            return iterator.next();
        }
    }
}

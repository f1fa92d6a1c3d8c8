/*
 * Translator whose message map is its parent's messages with values replaced by entries stored
 * through SystemTranslationService. The same key and scope configure the GuiMessageSource passed
 * to the superclass, so single lookups and full maps read the same stored entries.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.support.MessageSourceTranslator;
import com.valdador.pwfl.util.Maps;
import com.valdador.pwfl.util.SpringContext;

import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class GuiTranslator extends MessageSourceTranslator {

    private String translatorKey;
    private TranslatorScope scope;
    private SystemTranslationService systemTranslationsService = SpringContext.getBean(SystemTranslationService.class);

    public GuiTranslator(final String translatorKey, final TranslatorScope scope) {
        super(new GuiMessageSource(translatorKey, scope));
        this.translatorKey = translatorKey;
        this.scope = scope;
    }

    /**
     * Override keys absent from the parent map are not added: parent {a=A, b=B} with overrides
     * {b=X, c=Y} gives {a=A, b=X}. Collectors.toMap throws IllegalStateException if two stored
     * entries share a key and NullPointerException on a null value.
     */
    @Override
    public Map<String, String> getMessages(Locale locale) {
        Map<String, String> overriddenTranslations = systemTranslationsService.getTranslations(translatorKey, locale, scope)
                .stream()
                .collect(Collectors.toMap(TranslationEntry::getKey, TranslationEntry::getValue));

        return getParent()
                .getMessages(locale)
                .entrySet()
                .stream()
                .map(entry -> {
                    String key = entry.getKey();
                    if (overriddenTranslations.containsKey(key)) {
                        return Maps.entry(key, overriddenTranslations.get(key));
                    }
                    return entry;
                })
                .collect(Maps.toNullableMap());
    }
}

/*
 * Gives static code one shared TranslatorRegistry: setupTranslatorRegistry stores the instance,
 * and each get method forwards to it, so setup must run before any lookup.
 */
package com.valdador.pwfl.translation;

import java.util.Map;

/**
 * Static access to the {@link TranslatorRegistry}, set up when the registry is created.
 */
public final class Translators {

    /**
     * Volatile, so a registry stored by one thread is seen by lookups on any other thread.
     */
    private static volatile TranslatorRegistry registry;

    private Translators() {
    }

    public static void setupTranslatorRegistry(TranslatorRegistry translatorRegistry) {
        registry = translatorRegistry;
    }

    public static Translator get(Class<?> clazz) {
        return registry.forClass(clazz);
    }

    public static Translator get(String name, TranslatorScope scope) {
        return registry.get(name, scope);
    }

    public static Map<String, Translator> getAllByName(TranslatorScope scope) {
        return registry.getAllByName(scope);
    }
}

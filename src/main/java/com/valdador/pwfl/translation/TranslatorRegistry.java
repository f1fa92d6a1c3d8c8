package com.valdador.pwfl.translation;

import java.util.Map;

/**
 * Translators of the system and plugins, by name and scope.
 */
public interface TranslatorRegistry {

    /**
     * @throws IllegalArgumentException when the name is taken in the scope
     */
    TranslatorRegistration register(String name, Translator translator, TranslatorScope scope);

    /**
     * Translator of the name in the scope, or an empty translator.
     */
    Translator get(String name, TranslatorScope scope);

    Map<String, Translator> getAllByName(TranslatorScope scope);

    /**
     * Server translator of the class's package, else of its class loader, or an empty translator.
     */
    Translator forClass(Class<?> clazz);
}

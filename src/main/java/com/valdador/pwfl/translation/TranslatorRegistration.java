package com.valdador.pwfl.translation;

/**
 * A translator's entry in the {@link TranslatorRegistry}.
 */
public interface TranslatorRegistration {

    /**
     * Removes the translator from the registry.
     */
    void unregister();
}

package com.valdador.pwfl.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.guava.GuavaCacheFactory;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Names of the registered translators per scope, which the system translation sources (and so the
 * configuration transfer's import of system translations) list for every scope: the program
 * registers only server translators (plusworkflow-translators.xml), so the browser scope has none.
 */
class TranslatorNamesTest {

    @Configuration
    @Import({CachedTranslationService.class, TranslatorRegistryImpl.class})
    static class Config {
        @Bean
        CacheFactory cacheFactory() {
            return new GuavaCacheFactory();
        }
    }

    @Test
    void scopeWithoutTranslatorsHasNoNames() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Config.class)) {
            TranslatorRegistry registry = context.getBean(TranslatorRegistry.class);
            registry.register("plusworkflow", new PropertiesTranslator(), TranslatorScope.SERVER);

            assertEquals(Set.of("plusworkflow"), registry.getAllByName(TranslatorScope.SERVER).keySet());
            assertEquals(Set.of(), registry.getAllByName(TranslatorScope.BROWSER).keySet());
        }
    }
}

/*
 * Sends requests to the translation endpoints through MockMvc on a web context that holds only
 * CachedTranslationService, TranslatorRegistryImpl, TranslationController and a Guava-backed
 * CacheFactory. Before each test, a PropertiesTranslator over translation-test/messages is
 * registered as "test" with BROWSER scope. The registration is undone after the test, so the next
 * setUp can register the same name again. The tests cover locale choice with fallback to the
 * default file, lookup of the translator that holds a key, and refusal of a bad scope value and of
 * a second registration under one name.
 */
package com.valdador.pwfl.translation;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.guava.GuavaCacheFactory;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * translation/bundle through the controller, the registry and the cached translation service as
 * Spring joins them, with a properties bundle registered as the startup hook does.
 */
@SpringJUnitWebConfig(TranslationControllerTest.WebConfig.class)
class TranslationControllerTest {

    @Configuration
    @EnableWebMvc
    @Import({CachedTranslationService.class, TranslatorRegistryImpl.class, TranslationController.class})
    static class WebConfig {
        // The cached translation service needs a CacheFactory; a Guava-backed one is supplied
        // here.
        @Bean
        CacheFactory cacheFactory() {
            return new GuavaCacheFactory();
        }
    }

    private MockMvc mockMvc;
    private TranslatorRegistry registry;
    private TranslatorRegistration registration;

    @BeforeEach
    void setUp(WebApplicationContext context) {
        mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
        registry = context.getBean(TranslatorRegistry.class);
        PropertiesTranslator translator = new PropertiesTranslator();
        translator.setBasenames("classpath:translation-test/messages");
        translator.setDefaultEncoding("UTF-8");
        // The registration is kept so that tearDown can undo it; otherwise the next setUp fails on
        // the duplicate name, as the last test shows.
        registration = registry.register("test", translator, TranslatorScope.BROWSER);
    }

    @AfterEach
    void tearDown() {
        registration.unregister();
    }

    @Test
    void bundleInRequestLocaleWithFallbackToDefaultFile() throws Exception {
        // With locale pl, greeting comes from the Polish file, while farewell falls back to the
        // default file. The {0} placeholder is returned unformatted.
        mockMvc.perform(get("/translation/bundle/test").accept(MediaType.APPLICATION_JSON).locale(new Locale("pl")))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.greeting").value("Dzień dobry"))
            .andExpect(jsonPath("$.farewell").value("Goodbye {0}"));

        // The lang parameter set to en overrides the request's pl locale on the cached endpoint,
        // so greeting is the English text.
        mockMvc.perform(get("/translation/bundle/cached/test").accept(MediaType.APPLICATION_JSON).param("lang", "en").locale(new Locale("pl")))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.greeting").value("Hello"));
    }

    @Test
    void containingTranslatorIsFoundByKeyAndUnknownKeyGivesEmptyOne() throws Exception {
        // The key farewell belongs to translator "test", whose whole bundle is returned under
        // messages.
        mockMvc.perform(get("/translation/bundle/cached/containing").accept(MediaType.APPLICATION_JSON).param("key", "farewell").param("lang", "en"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.name").value("test"))
            .andExpect(jsonPath("$.messages.greeting").value("Hello"));

        // A key no bundle holds still answers 200, with a translator named "empty".
        mockMvc.perform(get("/translation/bundle/cached/containing").accept(MediaType.APPLICATION_JSON).param("key", "nothing"))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.name").value("empty"));
    }

    @Test
    void unknownScopeFailsAndNameIsRegisteredOnce() {
        // The scope value "browser" is refused. The failure propagates out of perform rather than
        // becoming an error status, so any Exception is accepted.
        assertThrows(Exception.class, () -> mockMvc.perform(get("/translation/bundle/test").param("scope", "browser")));
        // A second register under an existing name throws IllegalArgumentException; the first
        // registration is still live at this point.
        assertThrows(IllegalArgumentException.class,
            () -> registry.register("test", new PropertiesTranslator(), TranslatorScope.BROWSER));
    }
}

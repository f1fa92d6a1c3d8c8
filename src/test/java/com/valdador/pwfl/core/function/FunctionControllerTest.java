/*
 * Runs FunctionController over a real FunctionRegistryImpl in a web test context and reads GET
 * /functions through MockMvc. The registry is one bean shared by the tests of the class, so each
 * test registers MathFunctions only while the registry is still empty. The tests check that the
 * JSON has one entry per override and that registering MathFunctions again throws
 * FunctionsException. They also check that a failing batch leaves abs with exactly two entries.
 */
package com.valdador.pwfl.core.function;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdador.pwfl.core.function.annotation.Functions;
import com.valdador.pwfl.core.function.impl.MathFunctions;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.translation.TranslatorRegistryImpl;

import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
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
 * GET functions: the functions the registry holds (as FunctionsRegistration registers them at the
 * start), one entry per override.
 */
@SpringJUnitWebConfig(FunctionControllerTest.WebConfig.class)
class FunctionControllerTest {

    @Configuration
    @EnableWebMvc
    @Import({FunctionController.class, FunctionRegistryImpl.class, FunctionFactory.class})
    static class WebConfig {
        @Bean
        TranslatorRegistry translatorRegistry() {
            // no translator registered: texts fall back to their defaults
            return new TranslatorRegistryImpl(null);
        }

        // A listener that does nothing, so registration needs no other beans.
        @Bean
        FunctionListener functionListener() {
            return FunctionListener.NO_OP;
        }
    }

    /**
     * The same registry instance that the controller serves.
     */
    @Autowired
    private FunctionRegistry registry;

    private MockMvc mockMvc;

    @BeforeEach
    void setUp(WebApplicationContext context) {
        mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @Test
    void listsEveryOverrideOfTheRegisteredFunctions() throws Exception {
        // The cached test context keeps the registry's contents between tests, and a second
        // registration of MathFunctions would throw, as the next test shows, so registration only
        // happens while the registry is empty.
        if (registry.getFunctions().isEmpty()) {
            registry.registerFunctions(() -> Set.of(MathFunctions.class), BeanUtils::instantiateClass);
        }

        // The JSONPath filter selects every entry named abs: two overloads, returning integer and
        // float in any order; calc also has two entries, and each names its second parameter
        // operator.
        mockMvc.perform(get("/functions").accept(MediaType.APPLICATION_JSON))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$[?(@.name == 'abs')]", hasSize(2)))
            .andExpect(jsonPath("$[?(@.name == 'abs')].returnType", containsInAnyOrder("integer", "float")))
            .andExpect(jsonPath("$[?(@.name == 'calc')].parameters[1].name", containsInAnyOrder("operator", "operator")));
    }

    @Test
    void aSecondRegistrationOfTheSameOverridesIsRefused() {
        if (registry.getFunctions().isEmpty()) {
            registry.registerFunctions(() -> Set.of(MathFunctions.class), BeanUtils::instantiateClass);
        }
        // Every override in the class is already registered, so the whole batch is refused.
        assertThrows(FunctionsException.class,
                () -> registry.registerFunctions(() -> Set.of(MathFunctions.class), BeanUtils::instantiateClass));
    }

    @Test
    void aFailedBatchTakesBackTheOverridesItMergedIntoARegisteredFunction() throws Exception {
        if (registry.getFunctions().isEmpty()) {
            registry.registerFunctions(() -> Set.of(MathFunctions.class), BeanUtils::instantiateClass);
        }
        // abs(String) is merged into abs, then le(long, long) clashes with the registered le
        assertThrows(FunctionsException.class,
                () -> registry.registerFunctions(() -> Set.of(MoreMathFunctions.class), BeanUtils::instantiateClass));

        // abs still has two entries, so the String override merged from the failed batch was
        // removed again.
        mockMvc.perform(get("/functions").accept(MediaType.APPLICATION_JSON))
            .andExpect(jsonPath("$[?(@.name == 'abs')]", hasSize(2)));
    }

    /**
     * A public static nested class, so BeanUtils.instantiateClass can create it through its
     * implicit no-argument constructor; its abs(String) is new to the registry, while le(long,
     * long) is not.
     */
    @Functions
    public static class MoreMathFunctions {
        @com.valdador.pwfl.core.function.annotation.Function
        public String abs(String value) {
            return value;
        }

        @com.valdador.pwfl.core.function.annotation.Function
        public boolean le(long num1, long num2) {
            return num1 <= num2;
        }
    }
}

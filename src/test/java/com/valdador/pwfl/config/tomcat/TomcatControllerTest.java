/*
 * Starts a minimal Spring MVC context that scans TomcatController's package and calls GET
 * /tomcat/parameters through MockMvc. The test checks the serverMode field, which follows the mode
 * system property. With no property the field is MASTER, "slave" gives SLAVE, and an unknown value
 * makes the request throw.
 */
package com.valdador.pwfl.config.tomcat;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@SpringJUnitWebConfig(TomcatControllerTest.WebConfig.class)
class TomcatControllerTest {

    /**
     * Only beans in the controller's package are loaded.
     */
    @Configuration
    @EnableWebMvc
    @ComponentScan(basePackageClasses = TomcatController.class)
    static class WebConfig {
    }

    private MockMvc mockMvc;

    @BeforeEach
    void setUp(WebApplicationContext context) {
        // MockMvc is built for each test over the web context that JUnit injects.
        mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    /**
     * mode is a JVM-wide system property, so it is cleared after every test to keep it from
     * reaching other tests that run in the same JVM.
     */
    @AfterEach
    void clearMode() {
        System.clearProperty("mode");
    }

    @Test
    void answersMasterWithoutModeAndTheModeWhenSet() throws Exception {
        mockMvc.perform(get("/tomcat/parameters").accept(MediaType.APPLICATION_JSON))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.serverMode").value("MASTER"));

        // The property is lowercase, and the answer is the uppercase mode name.
        System.setProperty("mode", "slave");
        mockMvc.perform(get("/tomcat/parameters").accept(MediaType.APPLICATION_JSON))
            .andExpect(status().isOk())
            .andExpect(jsonPath("$.serverMode").value("SLAVE"));
    }

    @Test
    void unknownModeFails() {
        System.setProperty("mode", "backup");
        // The failure comes out of perform as an exception instead of an error status;
        // Exception.class accepts any exception type.
        assertThrows(Exception.class, () -> mockMvc.perform(get("/tomcat/parameters").accept(MediaType.APPLICATION_JSON)));
    }
}

/*
 * Checks that the feature flag endpoint answers with whatever the injected Experimental instance
 * reports for a name, using a hand-built controller served through a standalone MockMvc.
 */
package com.valdador.pwfl.web.controller.api.experimental;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdador.pwfl.experimental.Experimental;

import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

class ExperimentalFeatureControllerTest {

    @Test
    void flagComesFromTheExperimentalBean() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("redis", "true");
        ExperimentalFeatureController controller = new ExperimentalFeatureController();
        // Nothing wires a controller made with new, so the Experimental built from these
        // properties is written straight into its field.
        ReflectionTestUtils.setField(controller, "experimental", new Experimental(properties));
        MockMvc mvc = MockMvcBuilders.standaloneSetup(controller).build();

        mvc.perform(get("/experimental/features/flag/redis").accept(MediaType.APPLICATION_JSON)).andExpect(status().isOk()).andExpect(content().string("true"));
        // A name with no property at all answers false, not an error.
        mvc.perform(get("/experimental/features/flag/officeConverterFix").accept(MediaType.APPLICATION_JSON)).andExpect(content().string("false"));
    }
}

package com.valdador.pwfl.web.controller.api.workflow.activity.advanced;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * A task list state that is none of the open or finished states is refused with 400 and
 * success=false before anything is read, for the lists, their counts and their exports.
 */
class AdvancedActivityControllerTest {

    @Test
    void unknownStateIsABadRequest() throws Exception {
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new AdvancedActivityController()).build();

        mvc.perform(get("/activities/advanced/my/open/sleeping/count").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.success").value(false));
        mvc.perform(get("/activities/advanced/my/finished/sleeping").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.success").value(false));
        mvc.perform(get("/activities/advanced/my/open/sleeping/export/xlsx"))
                .andExpect(status().isBadRequest());
    }
}

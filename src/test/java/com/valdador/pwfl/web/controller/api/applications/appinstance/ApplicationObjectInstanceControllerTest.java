/*
 * Tests the instance controller against a hand-written service stub and the name composer on its
 * own, with no application context. Requests go through MockMvc to the controller, which calls the
 * stub. The stub logs each call it answers into a shared list, which the first test checks at the
 * end, so both which calls were made and their order are asserted.
 */
package com.valdador.pwfl.web.controller.api.applications.appinstance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdador.pwfl.applications.appfield.ApplicationFieldConfig;
import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldDefinitionDto;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceDeleteInfoDto;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceDto;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceFormDto;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceSummaryDto;
import com.valdador.pwfl.applications.appinstance.service.ApplicationInstanceNameComposer;
import com.valdador.pwfl.applications.appinstance.service.ApplicationObjectInstanceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The instance endpoints hand the service the logged user (from the session) for the form schema,
 * so process buttons are checked against that user's rights, and delete one instance without
 * cascading to the instances it links; a missing instance is a 404. The instance name that the service composes
 * from the form's values keeps the entered characters, without their markup.
 */
class ApplicationObjectInstanceControllerTest {

    /** Records what the controller asks for; only the calls under test answer. */
    static class RecordingService implements ApplicationObjectInstanceService {
        /**
         * Filled in request order; the whole list is compared at the end, so any extra or
         * reordered recorded call fails the test.
         */
        final List<String> calls = new ArrayList<>();

        /**
         * Returns a form holding only the instance id, so the JSON check on the schema request can
         * see that id echoed back.
         */
        public ApplicationObjectInstanceFormDto getInstanceForm(Long applicationId, Long appObjectId, Long instanceId, String user) {
            calls.add("form " + applicationId + "/" + appObjectId + "/" + instanceId + " by " + user);
            return ApplicationObjectInstanceFormDto.builder().instanceId(instanceId).build();
        }
        /**
         * The force flag is written as "cascade", so the expected entry ending in "cascade false"
         * shows the controller asked for a non-cascading delete.
         */
        public void deleteInstance(Long applicationId, Long appObjectId, Long instanceId, boolean force) {
            calls.add("delete " + applicationId + "/" + appObjectId + "/" + instanceId + " cascade " + force);
        }
        /**
         * Answers null for every id and records nothing; the 404 expected for instance 12 depends
         * on the controller turning this null into that status.
         */
        public ApplicationObjectInstanceDto getInstanceById(Long applicationId, Long appObjectId, Long instanceId) {
            return null;
        }
        /**
         * Any endpoint that reached one of these would throw, so the test passing shows none of
         * them was called.
         */
        public List<ApplicationObjectInstanceDto> getInstances(Long applicationId, Long appObjectId) { throw new UnsupportedOperationException(); }
        public List<ApplicationObjectInstanceSummaryDto> getInstancesSummary(Long applicationId, Long appObjectId) { throw new UnsupportedOperationException(); }
        public List<ApplicationObjectInstanceSummaryDto> getInstancesSummary(Long applicationId, Long appObjectId, List<Long> ids) { throw new UnsupportedOperationException(); }
        public ApplicationObjectInstanceDto createInstance(Long applicationId, Long appObjectId, ApplicationObjectInstanceDto dto) { throw new UnsupportedOperationException(); }
        public ApplicationObjectInstanceDto updateInstance(Long applicationId, Long appObjectId, Long instanceId, ApplicationObjectInstanceDto dto) { throw new UnsupportedOperationException(); }
        public ApplicationObjectInstanceDeleteInfoDto getDeleteInfo(Long applicationId, Long appObjectId, Long instanceId) { throw new UnsupportedOperationException(); }
    }

    @Test
    void schemaIsBuiltForTheLoggedUserAndDeleteDoesNotCascade() throws Exception {
        RecordingService service = new RecordingService();
        // Standalone setup wires only this controller with the stub passed to its constructor.
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new ApplicationObjectInstanceController(service)).build();
        MockHttpSession session = new MockHttpSession();
        // The controller reads the user from this session attribute; the same value must appear in
        // the recorded form call.
        session.setAttribute("username", "jkowalski");

        // The instance id travels as a query parameter here, unlike the path segment used by
        // delete.
        mvc.perform(get("/applications/3/objects/7/instances/schema").param("instanceId", "11").session(session).accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk()).andExpect(jsonPath("$.instanceId").value(11));
        // No cascade parameter is sent, so the recorded flag shows the controller's default.
        mvc.perform(delete("/applications/3/objects/7/instances/11").session(session)).andExpect(status().isNoContent());
        // Sent without a session and not recorded by the stub, so it adds nothing to the call
        // list.
        mvc.perform(get("/applications/3/objects/7/instances/12")).andExpect(status().isNotFound());

        assertEquals(List.of("form 3/7/11 by jkowalski", "delete 3/7/11 cascade false"), service.calls);
    }

    @Test
    void composedInstanceNameKeepsTheEnteredCharacters() {
        ApplicationFieldDefinitionDto company = ApplicationFieldDefinitionDto.builder().name("company").fieldType(FieldType.TEXT)
                .config(ApplicationFieldConfig.builder().includeInInstanceName(true).build()).build();

        // The value wrapped in bold tags comes back with the tags removed and the ampersand left
        // as entered, not turned into an entity.
        assertEquals("Kowalski & Syn", new ApplicationInstanceNameComposer()
                .compose(List.of(company), Map.of("company", "<b>Kowalski & Syn</b>"), null));
    }
}

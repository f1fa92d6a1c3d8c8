/*
 * Drives the editor's chat endpoints through a standalone MockMvc over a hand-built controller
 * whose language model is an inline LlmService stub. The controller keeps each chat's map between
 * requests, so every test first syncs a map and then reads, patches or prompts against the same
 * chat id. The stub records the last user message. When cancelWhileAnswering is set, it sends the
 * cancel request for chat c2 from inside its own answer, so the cancel arrives while generation is
 * running.
 */
package com.valdador.pwfl.web.controller.api.llm;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdador.pwfl.api.workflow.process.map.builder.LlmProcessMapBuilderImpl;
import com.valdador.pwfl.cache.guava.GuavaCacheFactory;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.prompting.LlmChatResponse;
import com.valdador.pwfl.prompting.LlmService;
import com.valdador.pwfl.prompting.ToolChatMessage;
import com.valdador.pwfl.web.support.workflow.process.map.ProcessMapper;
import com.valdador.pwfl.web.support.workflow.process.summary.ProcessMapSummaryGenerator;

import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.http.MediaType;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.support.ExecutorSubscribableChannel;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The process map chat of the editor (/llm/{chatId}/process...): the map is synced to the server,
 * patched, and changed from a prompt by the program's map builder; the language model answers
 * through the LlmService it is given (here one that answers with a fixed map).
 */
class LlmControllerTest {

    /**
     * The map as the editor syncs it: the process model with one activity, plus the separate
     * element layout. Its version of 7 is not kept: the first sync answers 1, and the stored model
     * reads version 1 afterwards.
     */
    private static final String MAP = """
            {"model": {"id": "invoice", "name": "Invoices", "version": 7,
              "activities": [{"id": "register", "name": "Register", "variableRefs": [], "acceptButtons": []}],
              "variables": [], "transitions": [], "gateways": []},
             "element": {"activities": [{"x": 170, "y": 50}]}}
            """;

    /**
     * The stub's fixed answer adds a second activity, a FLOAT variable and a simple condition on
     * it. The activity name containing "<b>" shows that the summary escapes names to &lt;b&gt;.
     */
    private static final String MODEL_ANSWER = """
            {"summary": "Added the approval.",
             "process": {"id": "invoice", "name": "Invoices",
               "variables": [{"id": "amount", "name": "Amount", "type": "FLOAT"}],
               "activities": [{"id": "register", "name": "Register"}, {"id": "approve", "name": "Approve <b>"}],
               "transitions": [{"id": "register_approve", "sourceId": "register", "targetId": "approve",
                                "condition": {"type": "simple", "variableId": "amount", "operator": "GREATER", "value": "100"}}]}}
            """;

    private MockMvc mvc;
    /**
     * User message of the latest chatForJson call, checked after a prompt to see what the model
     * was given.
     */
    private String lastUserMessage;
    /**
     * When set, the stub cancels chat c2 before it returns its answer.
     */
    private boolean cancelWhileAnswering;

    @BeforeEach
    void setUp() {
        ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
        messages.setBasenames("com/talrarex/i18n/messages");
        messages.setDefaultEncoding("UTF-8");
        MessageHelperBean messageHelperBean = new MessageHelperBean();
        messageHelperBean.setMessageSource(messages);
        // Polish locale, so the expected summary and failure texts are the Polish ones from the
        // message bundle.
        LocaleContextHolder.setLocale(new Locale("pl"));

        // Every method except chatForJson throws, so a test fails if the map builder asks the
        // model in any other way.
        LlmService model = new LlmService() {
            public String chat(String systemMessage, String userMessage) {
                throw new UnsupportedOperationException();
            }

            public String chatForJson(String systemMessage, String userMessage) {
                lastUserMessage = userMessage;
                if (cancelWhileAnswering) {
                    try {
                        // Runs on the same MockMvc while the prompt request is still inside the
                        // model call; the cancel always targets c2.
                        mvc.perform(post("/llm/c2/process/cancel")).andExpect(status().isOk());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                return MODEL_ANSWER;
            }

            public String chatForJsonSchema(String systemMessage, String userMessage, String jsonSchema) {
                throw new UnsupportedOperationException();
            }

            public LlmChatResponse chatWithTools(ToolChatMessage message) {
                throw new UnsupportedOperationException();
            }
        };
        // Real map builder, mapper, cache factory and summary generator; the messaging template
        // sends into an in-memory channel that has no subscribers.
        LlmController controller = new LlmController(new LlmProcessMapBuilderImpl(model), new ProcessMapper(), messageHelperBean,
                new GuavaCacheFactory(), new ProcessMapSummaryGenerator(messageHelperBean),
                new SimpMessagingTemplate(new ExecutorSubscribableChannel()));
        // The controller is made with new, so no container calls its initialize method; reflection
        // runs it before any request.
        ReflectionTestUtils.invokeMethod(controller, "initialize");
        // Every request accepts JSON by default, so the individual requests need not set Accept.
        mvc = MockMvcBuilders.standaloneSetup(controller).defaultRequest(get("/").accept(MediaType.APPLICATION_JSON)).build();
    }

    @Test
    void mapIsSyncedPatchedAndChangedFromAPrompt() throws Exception {
        // The first sync of chat c1 answers version 1.
        mvc.perform(post("/llm/c1/process/sync").contentType(MediaType.APPLICATION_JSON).content(MAP))
                .andExpect(status().isOk()).andExpect(content().string("1"));
        // Syncing the same chat again is refused with 409 instead of replacing the stored map.
        mvc.perform(post("/llm/c1/process/sync").contentType(MediaType.APPLICATION_JSON).content(MAP))
                .andExpect(status().isConflict());

        // The JSON Patch renames the model and raises the version to 2; the layout is untouched,
        // as the x of 170 read back shows.
        mvc.perform(patch("/llm/c1/process/sync").contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"op\": \"replace\", \"path\": \"/model/name\", \"value\": \"Invoice flow\"}]"))
                .andExpect(status().isOk()).andExpect(content().string("2"));
        mvc.perform(get("/llm/c1/process/sync"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.model.name").value("Invoice flow"))
                .andExpect(jsonPath("$.element.activities[0].x").value(170));

        // The prompt answers SUCCESS with version 3, one past the patched map. The summary is
        // built from the model's summary and the process, activity and variable names, with FLOAT
        // shown as Float.
        mvc.perform(post("/llm/c1/process").contentType(MediaType.TEXT_PLAIN).content("Add an approval above 100"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.finishReason").value("SUCCESS"))
                .andExpect(jsonPath("$.process.version").value(3))
                .andExpect(jsonPath("$.process.activities[1].id").value("approve"))
                .andExpect(jsonPath("$.process.transitions[0].condition.type").value("simple"))
                .andExpect(jsonPath("$.summary").value("<b>Podsumowanie</b><br>Added the approval.<br><b>Wygenerowano proces:</b><br>"
                        + "Invoices<br><b>Wygenerowano zadania:</b><br>Register<br>Approve &lt;b&gt;<br>"
                        + "<b>Wygenerowano zmienne:</b><br>Amount(Float)"));
        // the model saw the synced (patched) map and the prompt
        org.junit.jupiter.api.Assertions.assertTrue(lastUserMessage.contains("\"name\":\"Invoice flow\"")
                && lastUserMessage.endsWith("Add an approval above 100"));
        // The generated map replaced the stored one, so the synced map now reads version 3.
        mvc.perform(get("/llm/c1/process/sync")).andExpect(jsonPath("$.model.version").value(3));
    }

    @Test
    void chatWithoutSyncedMapAnswersFailureAndPatchNotFound() throws Exception {
        // Prompting a chat that was never synced is not an HTTP error: it answers FAILURE with the
        // general generation problem message.
        mvc.perform(post("/llm/none/process").contentType(MediaType.TEXT_PLAIN).content("Create an invoice process"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.finishReason").value("FAILURE"))
                .andExpect(jsonPath("$.summary").value("Problem podczas generowania mapy procesu"));
        // Patching such a chat answers 404, even with an empty patch list.
        mvc.perform(patch("/llm/none/process/sync").contentType(MediaType.APPLICATION_JSON).content("[]"))
                .andExpect(status().isNotFound())
                .andExpect(content().string(containsString("Process not found")));
    }

    @Test
    void generationCancelledWhileTheModelAnswersKeepsThePreviousMap() throws Exception {
        mvc.perform(post("/llm/c2/process/sync").contentType(MediaType.APPLICATION_JSON).content(MAP))
                .andExpect(status().isOk());
        // From here on, the stub cancels c2 during its answer.
        cancelWhileAnswering = true;

        mvc.perform(post("/llm/c2/process").contentType(MediaType.TEXT_PLAIN).content("Add an approval"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.finishReason").value("CANCELLED"));
        // The cancelled generation left the synced map as it was: version 1 with its single
        // activity, not the two from the model's answer.
        mvc.perform(get("/llm/c2/process/sync"))
                .andExpect(jsonPath("$.model.version").value(1))
                .andExpect(jsonPath("$.model.activities.length()").value(1));
    }
}

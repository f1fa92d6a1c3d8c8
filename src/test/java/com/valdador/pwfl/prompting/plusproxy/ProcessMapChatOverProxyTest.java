/*
 * Drives the LLM controller through MockMvc with the real map builder, mapper, summary generator
 * and PlusProxyLlmService, whose default configuration sends calls to the LlmProxyStandIn server.
 * Each test first stores the process map for a chat id, then posts a prompt for that chat, then
 * reads the stored map back, so the three requests must run in that order. One test expects the
 * map to be changed and its version raised. The other uses an address nothing listens on and
 * expects a failure answer, with the stored map left at version 1.
 */
package com.valdador.pwfl.prompting.plusproxy;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.sun.net.httpserver.HttpServer;
import com.valdador.pwfl.administration.application.plusproxy.EditPlusProxyApplicationDto;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationDto;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationService;
import com.valdador.pwfl.api.workflow.process.map.builder.LlmProcessMapBuilderImpl;
import com.valdador.pwfl.cache.guava.GuavaCacheFactory;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.controller.api.llm.LlmController;
import com.valdador.pwfl.web.support.workflow.process.map.ProcessMapper;
import com.valdador.pwfl.web.support.workflow.process.summary.ProcessMapSummaryGenerator;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.http.MediaType;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.messaging.support.ExecutorSubscribableChannel;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import stub.llm.LlmProxyStandIn;

/**
 * The process map chat of the editor (/llm/{chatId}/process) as the program joins it: map builder, the LLM proxy
 * client and HTTP to the proxy of the default Plus Proxy application, here the LLM proxy stand-in on a free port.
 */
class ProcessMapChatOverProxyTest {

    /**
     * A process map at version 1 with two activities, one FLOAT variable and one transition. The
     * element part gives one position per activity, in the order of the activities.
     */
    private static final String MAP = """
            {"model": {"id": "invoice", "name": "Invoices", "version": 1,
              "activities": [{"id": "register", "name": "Register", "variableRefs": [], "acceptButtons": []},
                             {"id": "approve", "name": "Approve", "variableRefs": [], "acceptButtons": []}],
              "variables": [{"id": "amount", "name": "Amount", "type": "FLOAT"}],
              "transitions": [{"id": "t1", "sourceId": "register", "targetId": "approve"}], "gateways": []},
             "element": {"activities": [{"x": 10, "y": 10}, {"x": 200, "y": 10}]}}
            """;

    private HttpServer proxy;

    @AfterEach
    void stopProxy() {
        if (proxy != null) {
            proxy.stop(0);
        }
    }

    @Test
    void mapIsChangedFromAPromptThroughTheProxy() throws Exception {
        proxy = LlmProxyStandIn.start(0);
        MockMvc mvc = controller("http://localhost:" + proxy.getAddress().getPort() + "/proxy/ai");

        // Storing this map, which is at version 1, answers 1.
        mvc.perform(post("/llm/p1/process/sync").contentType(MediaType.APPLICATION_JSON).content(MAP))
                .andExpect(status().isOk()).andExpect(content().string("1"));
        // The prompt goes through the builder and the proxy. On success the version rises from 1
        // to 2, while the existing activity order and the variable type are kept.
        mvc.perform(post("/llm/p1/process").contentType(MediaType.TEXT_PLAIN).content("Add a task Pay after Approve"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.finishReason").value("SUCCESS"))
                .andExpect(jsonPath("$.process.version").value(2))
                .andExpect(jsonPath("$.process.activities[1].id").value("approve"))
                .andExpect(jsonPath("$.process.variables[0].type").value("FLOAT"))
                .andExpect(jsonPath("$.summary").value("<b>Podsumowanie</b><br>Add a task Pay after Approve<br>"
                        + "<b>Wygenerowano proces:</b><br>Invoices<br><b>Wygenerowano zadania:</b><br>Register<br>Approve<br>"
                        + "<b>Wygenerowano zmienne:</b><br>Amount(Float)"));
        // Reading the map back shows the changed map was stored for chat p1.
        mvc.perform(get("/llm/p1/process/sync")).andExpect(jsonPath("$.model.version").value(2));
    }

    @Test
    void proxyNotAnsweringLeavesTheMapAndAnswersFailure() throws Exception {
        // Starting and then stopping the server yields a port with nothing listening, so the call
        // fails to connect. proxy is cleared so the @AfterEach method does not stop the server
        // twice.
        proxy = LlmProxyStandIn.start(0);
        int port = proxy.getAddress().getPort();
        proxy.stop(0);
        proxy = null;
        MockMvc mvc = controller("http://localhost:" + port + "/proxy/ai");

        mvc.perform(post("/llm/p2/process/sync").contentType(MediaType.APPLICATION_JSON).content(MAP))
                .andExpect(status().isOk());
        // A failed call still answers 200. The failure shows only in finishReason and in the
        // summary message.
        mvc.perform(post("/llm/p2/process").contentType(MediaType.TEXT_PLAIN).content("Add a task Pay"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.finishReason").value("FAILURE"))
                .andExpect(jsonPath("$.summary").value("Problem podczas generowania mapy procesu"));
        // The stored map keeps version 1 after the failure.
        mvc.perform(get("/llm/p2/process/sync")).andExpect(jsonPath("$.model.version").value(1));
    }

    private static MockMvc controller(String proxyUrl) {
        ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
        // Messages come from this bundle, read as UTF-8, in the pl locale set below. The summary
        // texts in both tests depend on this setup.
        messages.setBasenames("com/talrarex/i18n/messages");
        messages.setDefaultEncoding("UTF-8");
        MessageHelperBean messageHelperBean = new MessageHelperBean();
        messageHelperBean.setMessageSource(messages);
        LocaleContextHolder.setLocale(new Locale("pl"));

        // The URL passed in becomes the default application's address, which is the only link
        // between the controller and the proxy.
        PlusProxyLlmService llmService = new PlusProxyLlmService(new DefaultApplication(proxyUrl));
        LlmController controller = new LlmController(new LlmProcessMapBuilderImpl(llmService), new ProcessMapper(),
                messageHelperBean, new GuavaCacheFactory(), new ProcessMapSummaryGenerator(messageHelperBean),
                new SimpMessagingTemplate(new ExecutorSubscribableChannel()));
        // The controller is built by hand outside a container, so its initialize step is invoked
        // by reflection before any request.
        ReflectionTestUtils.invokeMethod(controller, "initialize");
        // Every request defaults to accepting JSON.
        return MockMvcBuilders.standaloneSetup(controller).defaultRequest(get("/").accept(MediaType.APPLICATION_JSON)).build();
    }

    /**
     * The stored proxy configuration: the default application with the proxy's address and a key.
     */
    private record DefaultApplication(String url) implements PlusProxyApplicationService {

        @Override
        public Optional<PlusProxyApplicationDto> findDefaultConfiguration() {
            // The URL comes from the record, and the key is fixed.
            return Optional.of(new PlusProxyApplicationDto("llm-stand-in", "LLM proxy", true, url, "key-1"));
        }

        @Override
        public List<PlusProxyApplicationDto> getAll() {
            // The other operations throw, since the tests need only the default configuration.
            throw new UnsupportedOperationException();
        }

        @Override
        public Optional<PlusProxyApplicationDto> findById(String id) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PlusProxyApplicationDto create(PlusProxyApplicationDto application) {
            throw new UnsupportedOperationException();
        }

        @Override
        public PlusProxyApplicationDto update(String id, EditPlusProxyApplicationDto application) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void delete(String id) {
            throw new UnsupportedOperationException();
        }
    }
}

package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.talrarex.listener.PlusWorkflowListener;
import com.talrarex.listener.PlusWorkflowListenerTest;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.util.SharkUtils;

import jakarta.servlet.ServletContextEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.naming.Context;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * The history view of one activity (ShowDetailHistory.do) in the program as the listener starts it:
 * the administrator sees the activity of a running process with its form built for the history view
 * and the value of its variable; a viewId that is no number ends in "notaskhistory" with a message.
 */
class ShowDetailHistoryActionTest {

    private static final String XPDL = String.join("\n",
            "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"histtest\" Name=\"History test\">",
            " <WorkflowProcesses><WorkflowProcess Id=\"invoice\" Name=\"Invoice\">",
            "  <DataFields><DataField Id=\"number\"><DataType><BasicType Type=\"STRING\"/></DataType>",
            "   <InitialValue>\"FV/7/2026\"</InitialValue></DataField></DataFields>",
            "  <Activities><Activity Id=\"check\" Name=\"Check\"><Implementation><No/></Implementation><Performer>clerk</Performer>",
            "   <ExtendedAttributes><ExtendedAttribute Name=\"VariableToProcess_VIEW\" Value=\"number\"/></ExtendedAttributes></Activity>",
            "  </Activities>",
            " </WorkflowProcess></WorkflowProcesses>",
            "</Package>");

    @TempDir
    Path homeParent;

    @Test
    void administratorSeesTheActivityFormWithItsValue() throws Exception {
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Path repository = Files.createDirectories(homeParent.resolve("system/data/repository"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        Files.writeString(repository.resolve("histtest.xpdl"), XPDL);
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        ServletContextEvent event = new ServletContextEvent(servletContext);
        PlusWorkflowListener listener = new PlusWorkflowListener();

        listener.contextInitialized(event);
        try {
            PackageAdministration packages = Shark.getInstance().getAdminInterface().getPackageAdministration();
            if (packages.isPackageOpened("histtest")) {
                packages.updatePackage("histtest", "histtest.xpdl");
            } else {
                packages.openPackage("histtest.xpdl");
            }
            String processId;
            String activityId;
            SharkTransaction st = Shark.getInstance().createTransaction();
            try {
                WfProcess process = SharkUtils.createSharkConnection("admin").createProcess(st, "histtest", "invoice");
                process.start(st);
                processId = process.key(st);
                activityId = process.get_activities_in_state(st, "open.not_running.not_started").get_next_object(st).key(st);
                st.commit();
            } finally {
                com.talrarex.util.SharkFunctions.ClearSharkTransaction(st);
            }

            MockHttpServletRequest request = historyRequest(servletContext, processId, activityId);
            ActionForward forward = new ShowDetailHistoryAction().execute(mapping(), null, request, new MockHttpServletResponse());

            assertEquals("taskhistory", forward.getName());
            assertEquals("Invoice", request.getAttribute("processName"));
            assertEquals("check", request.getAttribute("activityDefId"));
            DocumentContext form = JsonPath.parse((String) request.getAttribute("valdadorForm"));
            assertEquals("HISTORY", form.read("$.fragment"));
            assertEquals("number", form.read("$.form.elements[0].field.variableId"));
            assertEquals(true, form.read("$.form.elements[0].field.readOnly"));
            assertEquals("FV/7/2026", form.read("$.values.number"));
            assertEquals(List.of(), form.read("$.actions"));
            assertTrue(((String) request.getAttribute("systemContext")).contains("\"contextPath\""));

            MockHttpServletRequest badView = historyRequest(servletContext, processId, activityId);
            badView.setParameter("viewId", "abc");
            assertEquals("notaskhistory", new ShowDetailHistoryAction().execute(mapping(), null, badView, new MockHttpServletResponse()).getName());
            assertTrue(((String) badView.getAttribute("message")).length() > 0);
        } finally {
            listener.contextDestroyed(event);
            System.clearProperty(HomeDirectory.HOME_DIRECTORY);
        }
    }

    private static MockHttpServletRequest historyRequest(MockServletContext servletContext, String processId, String activityId) {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/ShowDetailHistory.do");
        MockHttpSession session = new MockHttpSession(servletContext);
        session.setAttribute("username", "admin");
        request.setSession(session);
        request.setParameter("ProcessId", processId);
        request.setParameter("histActivityId", activityId);
        return request;
    }

    /** The forwards of /ShowDetailHistory in struts-config.xml and the global one it may use. */
    private static ActionMapping mapping() {
        ActionMapping mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("taskhistory", "/pages/taskhistory.jsp", false));
        mapping.addForwardConfig(new ActionForward("notaskhistory", "/pages/notaskhistory.jsp", false));
        mapping.addForwardConfig(new ActionForward("showErrorMessage", "/pages/showErrorMessage.jsp", false));
        return mapping;
    }
}

/*
 * Starts the whole program through its servlet context listener on a temporary home directory,
 * loads a one-activity package into the Shark engine and creates one process as "admin". It then
 * calls ShowDetailHistoryAction and ProcesActivityAction directly with mock requests and a
 * hand-built ActionMapping, and checks their forward names and request attributes. The form each
 * action returns is a JSON string, read with JsonPath. All engine, service and database calls sit
 * between contextInitialized and contextDestroyed, and the system properties are set before the
 * listener starts.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.talrarex.listener.PlusWorkflowListener;
import com.talrarex.listener.PlusWorkflowListenerTest;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import jakarta.servlet.ServletContextEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.naming.Context;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * The history view of one activity (ShowDetailHistory.do) in the program as the listener starts it:
 * the administrator sees the activity of a process he started with its form built for the history view
 * and the value of its variable; a viewId that is no number ends in "notaskhistory" with a message. The
 * activity's form page (ProcesActivity.do) is opened by its assignee only.
 */
class ShowDetailHistoryActionTest {

    /**
     * One process, "invoice", with a string field "number" whose initial value is written as a
     * quoted expression, so the stored value is FV/7/2026 without quotes, as the assertions
     * expect. It has one manual activity (Implementation No) for "clerk", and
     * VariableToProcess_VIEW puts "number" on that activity's form. The ACTIONS JSON is escaped
     * with &quot; so it can sit inside an XML attribute value.
     */
    private static final String XPDL = String.join("\n",
            "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"histtest\" Name=\"History test\">",
            " <WorkflowProcesses><WorkflowProcess Id=\"invoice\" Name=\"Invoice\">",
            "  <DataFields><DataField Id=\"number\"><DataType><BasicType Type=\"STRING\"/></DataType>",
            "   <InitialValue>\"FV/7/2026\"</InitialValue></DataField></DataFields>",
            "  <Activities><Activity Id=\"check\" Name=\"Check\"><Implementation><No/></Implementation><Performer>clerk</Performer>",
            "   <ExtendedAttributes><ExtendedAttribute Name=\"VariableToProcess_VIEW\" Value=\"number\"/>",
            // an action switched off before a target was chosen: read with the form target, then left out
            "    <ExtendedAttribute Name=\"ACTIONS\" Value=\"[{&quot;id&quot;:&quot;sendInvoice&quot;,&quot;inactive&quot;:true}]\"/></ExtendedAttributes></Activity>",
            "  </Activities>",
            " </WorkflowProcess></WorkflowProcesses>",
            "</Package>");

    /**
     * JUnit makes a new directory for each test and deletes it afterwards; it serves as the
     * program's home directory.
     */
    @TempDir
    Path homeParent;

    @Test
    void administratorSeesTheActivityFormWithItsValue() throws Exception {
        // This is the layout under the home directory that the test prepares: config holds the
        // database settings and data/repository holds the package file that openPackage is given
        // by file name.
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Path repository = Files.createDirectories(homeParent.resolve("system/data/repository"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        Files.writeString(repository.resolve("histtest.xpdl"), XPDL);
        // Both properties are set before contextInitialized so that start-up sees this home and
        // the JNDI factory from PlusWorkflowListenerTest; only the home property is cleared in
        // finally.
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        // The servlet context reads resources from src/main/webapp on the file system, so the test
        // depends on the working directory being the project root.
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        ServletContextEvent event = new ServletContextEvent(servletContext);
        PlusWorkflowListener listener = new PlusWorkflowListener();

        listener.contextInitialized(event);
        try {
            PackageAdministration packages = Shark.getInstance().getAdminInterface().getPackageAdministration();
            // The package may already be open, since the engine's database outlives the test;
            // updatePackage then replaces it, and otherwise openPackage loads it from the
            // repository directory.
            if (packages.isPackageOpened("histtest")) {
                packages.updatePackage("histtest", "histtest.xpdl");
            } else {
                packages.openPackage("histtest.xpdl");
            }
            // what the program does after a package is loaded: the process index tables (pm_idx_<process>)
            XpdlTools.updateDataBaseAfterSharkPackageUpdate("histtest");
            // The process is started by "admin", the same user the history request puts in its
            // session.
            String processId = ServiceFactory.getProcessService().createProcess(new ProcessBuilderDefinition("invoice", "admin", "histtest"));
            // queryForObject needs exactly one row, and the process has one activity; zero or
            // several rows would make it throw.
            String activityId = new JdbcTemplate(DataSourceFactory.getDataSource())
                    .queryForObject("SELECT id FROM activities WHERE processid = ?", String.class, processId);

            MockHttpServletRequest request = historyRequest(servletContext, processId, activityId);
            ActionForward forward = new ShowDetailHistoryAction().execute(mapping(), null, request, new MockHttpServletResponse());

            // The history form is marked HISTORY, its field is read-only and it carries the
            // process's value. The actions list is empty because the only action is inactive.
            assertEquals("taskhistory", forward.getName());
            assertEquals("Invoice", request.getAttribute("processName"));
            assertEquals("check", request.getAttribute("activityDefId"));
            DocumentContext form = JsonPath.parse((String) request.getAttribute("valdadorForm"));
            assertEquals("HISTORY", form.read("$.fragment"));
            assertEquals("number", form.read("$.form.elements[0].field.variableId"));
            assertEquals(true, form.read("$.form.elements[0].field.readOnly"));
            assertEquals("FV/7/2026", form.read("$.values.number"));
            assertEquals(List.of(), form.read("$.actions"));
            // systemContext is a JSON string; only the presence of its contextPath key is checked.
            assertTrue(((String) request.getAttribute("systemContext")).contains("\"contextPath\""));

            // A new request is used so that attributes from the first call cannot satisfy these
            // checks.
            MockHttpServletRequest badView = historyRequest(servletContext, processId, activityId);
            badView.setParameter("viewId", "abc");
            assertEquals("notaskhistory", new ShowDetailHistoryAction().execute(mapping(), null, badView, new MockHttpServletResponse()).getName());
            assertTrue(((String) badView.getAttribute("message")).length() > 0);
            // the view's "Wykonaj" link (OpenActivityAction -> ProcesActivity.do): the assignee gets the task form,
            // another user is refused
            MockHttpServletRequest open = activityRequest(servletContext, "admin", processId, activityId);
            // With "admin" in the session, the action forwards to "task" and the form is marked
            // FORM rather than HISTORY, carrying the same value.
            assertEquals("task", new ProcesActivityAction().execute(mapping(), null, open, new MockHttpServletResponse()).getName());
            assertEquals("Check", open.getAttribute("activityName"));
            DocumentContext taskForm = JsonPath.parse((String) open.getAttribute("valdadorForm"));
            assertEquals("FORM", taskForm.read("$.fragment"));
            assertEquals("FV/7/2026", taskForm.read("$.values.number"));
            // The user name is taken as it stands; only the refusal forward and the missing form
            // attribute are checked.
            MockHttpServletRequest other = activityRequest(servletContext, "web-a-nobody", processId, activityId);
            assertEquals("showErrorMessage", new ProcesActivityAction().execute(mapping(), null, other, new MockHttpServletResponse()).getName());
            // On refusal, no form JSON is put on the request.
            assertEquals(null, other.getAttribute("valdadorForm"));
            // the database is shared with the running program: the test's process leaves no task behind
            ServiceFactory.getProcessService().deleteProcess(processId);
        } finally {
            // The listener is stopped even when an assertion fails; deleteProcess is inside try,
            // so the process is removed only after every assertion passes.
            listener.contextDestroyed(event);
            System.clearProperty(HomeDirectory.HOME_DIRECTORY);
        }
    }

    /**
     * The session user is "admin", and the parameters are ProcessId and histActivityId. No viewId
     * is set here; badView adds one.
     */
    private static MockHttpServletRequest historyRequest(MockServletContext servletContext, String processId, String activityId) {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/ShowDetailHistory.do");
        MockHttpSession session = new MockHttpSession(servletContext);
        session.setAttribute("username", "admin");
        request.setSession(session);
        request.setParameter("ProcessId", processId);
        request.setParameter("histActivityId", activityId);
        return request;
    }

    /**
     * ProcesActivity reads the process from processKey and the activity from activityId, parameter
     * names that differ from those of the history request.
     */
    private static MockHttpServletRequest activityRequest(MockServletContext servletContext, String user, String processId, String activityId) {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/ProcesActivity.do");
        MockHttpSession session = new MockHttpSession(servletContext);
        session.setAttribute("username", user);
        request.setSession(session);
        request.setParameter("processKey", processId);
        request.setParameter("activityId", activityId);
        return request;
    }

    /** The forwards of /ShowDetailHistory and /ProcesActivity in struts-config.xml and the global one they may use. */
    private static ActionMapping mapping() {
        // A single mapping holds the forward names of both actions, so each action can resolve the
        // names the test expects; it is rebuilt for every call.
        ActionMapping mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("taskhistory", "/pages/taskhistory.jsp", false));
        mapping.addForwardConfig(new ActionForward("notaskhistory", "/pages/notaskhistory.jsp", false));
        mapping.addForwardConfig(new ActionForward("task", "/pages/task/task.jsp", false));
        mapping.addForwardConfig(new ActionForward("showErrorMessage", "/pages/showErrorMessage.jsp", false));
        return mapping;
    }
}

/*
 * Starts the whole program through its servlet context listener on a temporary home directory and
 * a database on localhost. It loads a package with one activity and creates a process of it as
 * admin. It then drives the four Struts actions one after another with mock requests, checking
 * each forward and the state keys the engine stores in its tables. The steps depend on their
 * order: suspend comes before resume, the second resume meets an activity that is already running,
 * and delete runs on the process the abort closed. The finally block shuts the listener down even
 * when an assertion fails.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

import javax.naming.Context;

import org.apache.struts.action.Action;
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
 * The links of the view results (SuspendActivity.do, ResumeActivity.do, AbortProcess.do, DeleteProcess.do) in the
 * program as the listener starts it: the administrator suspends and resumes the activity of a running process (each
 * time back to the process history), resuming an activity that is not suspended ends on the error page, then the
 * process is aborted and deleted.
 */
class ViewResultChangeActionsTest {

    /**
     * One process, claim, with a single activity, review, and one string data field. Having
     * exactly one activity is what lets the query for the activity id use queryForObject, which
     * throws on zero or several rows.
     */
    private static final String XPDL = String.join("\n",
            "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"viewacttest\" Name=\"View action test\">",
            " <WorkflowProcesses><WorkflowProcess Id=\"claim\" Name=\"Claim\">",
            "  <DataFields><DataField Id=\"note\"><DataType><BasicType Type=\"STRING\"/></DataType></DataField></DataFields>",
            "  <Activities><Activity Id=\"review\" Name=\"Review\"><Implementation><No/></Implementation><Performer>clerk</Performer></Activity>",
            "  </Activities>",
            " </WorkflowProcess></WorkflowProcesses>",
            "</Package>");

    /**
     * JUnit creates this directory for the test and deletes it afterwards; it becomes the
     * program's home directory.
     */
    @TempDir
    Path homeParent;

    @Test
    void administratorSuspendsResumesAbortsAndDeletes() throws Exception {
        // Builds the system/config and system/data/repository layout under the home directory
        // before the program starts, so the connection settings and the package file are already
        // in place when it looks for them.
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Path repository = Files.createDirectories(homeParent.resolve("system/data/repository"));
        // Connection settings for the database pwfl on localhost, which the started program reads
        // from its config directory.
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        Files.writeString(repository.resolve("viewacttest.xpdl"), XPDL);
        // Points the program's home at the temporary directory; the property is cleared again in
        // finally.
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        // Sends naming lookups to the empty JNDI implementation of the listener's test rather than
        // to a container's naming service.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        // Rooted at src/main/webapp with a file system loader, so webapp resources resolve against
        // the project directory the test runs in.
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        ServletContextEvent event = new ServletContextEvent(servletContext);
        PlusWorkflowListener listener = new PlusWorkflowListener();

        // Kept outside the try, so if the start fails contextDestroyed is not called on a program
        // that never started.
        listener.contextInitialized(event);
        try {
            PackageAdministration packages = Shark.getInstance().getAdminInterface().getPackageAdministration();
            // The database outlives the test, so an earlier run may already have opened this
            // package; an open package is updated from the file, otherwise it is opened.
            if (packages.isPackageOpened("viewacttest")) {
                packages.updatePackage("viewacttest", "viewacttest.xpdl");
            } else {
                packages.openPackage("viewacttest.xpdl");
            }
            // Brings the program's own tables up to date with the package just loaded, before a
            // process of it is created.
            XpdlTools.updateDataBaseAfterSharkPackageUpdate("viewacttest");
            // createProcess returns the id of the new claim process, which every request below
            // carries as its ProcessId parameter.
            String processId = ServiceFactory.getProcessService().createProcess(new ProcessBuilderDefinition("claim", "admin", "viewacttest"));
            JdbcTemplate jdbc = new JdbcTemplate(DataSourceFactory.getDataSource());
            String activityId = jdbc.queryForObject("SELECT id FROM activities WHERE processid = ?", String.class, processId);
            // Both state queries follow the state object id into the state table and return its
            // key value, such as open.running.
            String activityState = "SELECT s.keyvalue FROM activities a JOIN activitystates s ON s.objectid = a.state WHERE a.id = ?";
            String processState = "SELECT s.keyvalue FROM processes p JOIN processstates s ON s.objectid = p.state WHERE p.id = ?";

            // The forward is a redirect back to this process's history page.
            ActionForward suspended = execute(new SuspendActivityAction(), servletContext, processId, activityId);
            assertEquals("/ShowProcessHistory.do?ProcessId=" + processId, suspended.getPath());
            assertTrue(suspended.getRedirect());
            assertEquals("open.not_running.suspended", jdbc.queryForObject(activityState, String.class, activityId));

            // The forward is ignored here; only the activity state, back to running, is checked.
            execute(new ResumeActivityAction(), servletContext, processId, activityId);
            assertEquals("open.running", jdbc.queryForObject(activityState, String.class, activityId));

            // The request is kept in a variable so the message attribute the action sets on it can
            // be read after the call.
            MockHttpServletRequest notSuspended = request(servletContext, processId, activityId);
            // The activity is running now, so this resume fails; the action returns the global
            // showErrorMessage forward instead of throwing.
            assertEquals("showErrorMessage", new ResumeActivityAction().execute(mapping(), null, notSuspended, new MockHttpServletResponse()).getName());
            assertEquals("ActivityIsNotSuspendedException", notSuspended.getAttribute("message"));

            // A null activity id leaves the ActivityId parameter out, so the request names only
            // the process.
            execute(new AbortProcessAction(), servletContext, processId, null);
            assertEquals("closed.aborted", jdbc.queryForObject(processState, String.class, processId));

            // Runs on the process the abort just moved to closed.aborted; the forward is the
            // global welcome forward and the process row is gone, so the count is 0.
            assertEquals("welcome", execute(new DeleteProcessAction(), servletContext, processId, null).getName());
            assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM processes WHERE id = ?", Integer.class, processId));
        } finally {
            // Stops the program and clears the home property whether the test passed or not.
            listener.contextDestroyed(event);
            System.clearProperty(HomeDirectory.HOME_DIRECTORY);
        }
    }

    /**
     * Passes no form; the actions get all their input from the request and session that request
     * builds.
     */
    private static ActionForward execute(Action action, MockServletContext servletContext, String processId, String activityId) throws Exception {
        return action.execute(mapping(), null, request(servletContext, processId, activityId), new MockHttpServletResponse());
    }

    /**
     * Each request has a new session logged in as admin. ProcessId is always set, and ActivityId
     * only when one is given, as for the process-level actions.
     */
    private static MockHttpServletRequest request(MockServletContext servletContext, String processId, String activityId) {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/view.do");
        MockHttpSession session = new MockHttpSession(servletContext);
        session.setAttribute("username", "admin");
        request.setSession(session);
        request.setParameter("ProcessId", processId);
        if (activityId != null) {
            request.setParameter("ActivityId", activityId);
        }
        return request;
    }

    /** The global forwards of struts-config.xml that the actions use. */
    private static ActionMapping mapping() {
        // A new mapping for each call: welcome is a redirect to the welcome page, while the error
        // page is a plain forward.
        ActionMapping mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("welcome", "/WelcomePage.do", true));
        mapping.addForwardConfig(new ActionForward("showErrorMessage", "/pages/showErrorMessage.jsp", false));
        return mapping;
    }
}

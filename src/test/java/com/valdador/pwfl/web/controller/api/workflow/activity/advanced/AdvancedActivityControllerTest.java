/*
 * Exercises the advanced task list endpoints in two ways. The first test runs the controller in a
 * standalone MockMvc with no application context behind it. The second boots the whole program
 * through the servlet listener against a live database: it lays out a temporary home directory,
 * opens a one-activity package, starts processes and asks the count endpoint under each user's
 * session through a child MVC context whose parent is the listener's root context. Every process,
 * package version, user row and system property the second test creates is removed in its finally
 * block before the listener is destroyed.
 */
package com.valdador.pwfl.web.controller.api.workflow.activity.advanced;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talrarex.listener.PlusWorkflowListener;
import com.talrarex.listener.PlusWorkflowListenerTest;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import jakarta.servlet.ServletContextEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A task list state that is none of the open or finished states is refused with 400 and
 * success=false before anything is read, for the lists, their counts and their exports.
 */
class AdvancedActivityControllerTest {

    @Test
    void unknownStateIsABadRequest() throws Exception {
        // standaloneSetup registers only this controller with Spring's default MVC configuration,
        // so no root context, listener or database takes part.
        MockMvc mvc = MockMvcBuilders.standaloneSetup(new AdvancedActivityController()).build();

        // "sleeping" is no known state. The same refusal is checked on a count, on a list under
        // the finished states and on an export.
        mvc.perform(get("/activities/advanced/my/open/sleeping/count").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.success").value(false));
        mvc.perform(get("/activities/advanced/my/finished/sleeping").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.success").value(false));
        // The export is requested without a JSON Accept header, so only its status is checked.
        mvc.perform(get("/activities/advanced/my/open/sleeping/export/xlsx"))
                .andExpect(status().isBadRequest());
    }

    /**
     * On the program as the listener starts it (PostgreSQL on localhost, db pwfl): the count of the
     * new tasks of each of two users, whose processes the program created a moment ago.
     */
    @Test
    void newTasksAreCountedForEachUser(@TempDir Path homeParent) throws Exception {
        // These directories and the two files written below are the home layout under homeParent,
        // which is handed to the program as its home directory before the listener starts.
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Path repository = Files.createDirectories(homeParent.resolve("system/data/repository"));
        // The listener connects with these settings, so the test needs that database running and
        // reachable.
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        // A package with one process holding one manual activity (Implementation No) whose
        // performer matches no user.
        Files.writeString(repository.resolve("advcounts.xpdl"), String.join("\n",
                "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"advcounts\" Name=\"Advanced counts\">",
                " <WorkflowProcesses><WorkflowProcess Id=\"advcountsreview\" Name=\"Review\">",
                "  <Activities><Activity Id=\"check\" Name=\"Check\"><Implementation><No/></Implementation>",
                "   <Performer>advcounts-nobody</Performer></Activity></Activities>",
                " </WorkflowProcess></WorkflowProcesses>",
                "</Package>"));
        // This must be set before contextInitialized, because the program reads it at startup. It
        // is cleared again in the finally block.
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        // Naming lookups made during startup go to the EmptyJndi factory that
        // PlusWorkflowListenerTest provides.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        // Webapp resources are resolved from src/main/webapp on the file system, so the test
        // expects to run from the project root.
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        ServletContextEvent event = new ServletContextEvent(servletContext);
        PlusWorkflowListener listener = new PlusWorkflowListener();
        // Starting the listener stores the root context in the servlet context, where the next
        // line reads it back.
        listener.contextInitialized(event);
        WebApplicationContext root = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        JdbcTemplate jdbc = new JdbcTemplate(root.getBean(DataSource.class));
        PackageAdministration packages = Shark.getInstance().getAdminInterface().getPackageAdministration();
        // Ids are collected as processes are created, so the finally block deletes each one even
        // if a later assertion fails.
        List<String> processIds = new ArrayList<>();
        // The child context holds the controllers and sees the root's services through its parent.
        // Try-with-resources closes it before the finally block runs.
        try (XmlWebApplicationContext mvc = new XmlWebApplicationContext()) {
            mvc.setParent(root);
            mvc.setServletContext(servletContext);
            mvc.setConfigLocation("classpath:spring/mvc-context.xml");
            mvc.refresh();
            MockMvc client = MockMvcBuilders.webAppContextSetup(mvc).build();
            // The user ids share the "advcounts-" prefix, so the LIKE delete in the finally block
            // removes exactly these rows.
            jdbc.update("insert into usertable (objectid, objectversion, userid, active, anonymous)"
                    + " values (-2501, 0, 'advcounts-anna', true, false), (-2502, 0, 'advcounts-jan', true, false)");
            // The package is opened by its file name in the repository directory. The next call
            // then brings the program's tables up to date for package id advcounts.
            packages.openPackage("advcounts.xpdl");
            XpdlTools.updateDataBaseAfterSharkPackageUpdate("advcounts");
            // the task of a process goes to its requester: two for anna, one for jan
            for (String user : List.of("advcounts-anna", "advcounts-anna", "advcounts-jan")) {
                processIds.add(ServiceFactory.getProcessService().createProcess(new ProcessBuilderDefinition("advcountsreview", user, "advcounts")));
            }

            // Each pair is a user and the expected count as text. The body is compared as an exact
            // string, so the endpoint must return a bare number: 2 for the first user, 1 for the
            // second.
            for (String[] userCount : new String[][] {{"advcounts-anna", "2"}, {"advcounts-jan", "1"}}) {
                MockHttpSession session = new MockHttpSession();
                // The request is tied to its user through the session attribute "username".
                session.setAttribute("username", userCount[0]);
                client.perform(get("/activities/advanced/my/open/new/count").session(session).accept(MediaType.APPLICATION_JSON)
                                .param("processDefinitionIds", "advcountsreview"))
                        .andExpect(status().isOk())
                        .andExpect(content().string(userCount[1]));
            }
        } finally {
            // Processes are deleted first, while the package that defines them is still open.
            for (String processId : processIds) {
                ServiceFactory.getProcessService().deleteProcess(processId);
            }
            // Each version the engine reports for the package is closed, not only the latest.
            if (packages.isPackageOpened("advcounts")) {
                for (String version : packages.getXMLInterface().getAllPackageVersions("advcounts")) {
                    packages.closePackage("advcounts", version);
                }
            }
            jdbc.update("delete from usertable where userid like 'advcounts-%'");
            // The listener is destroyed last, because the cleanup above still needs the engine and
            // the DataSource it started.
            listener.contextDestroyed(event);
            System.clearProperty(HomeDirectory.HOME_DIRECTORY);
        }
    }
}

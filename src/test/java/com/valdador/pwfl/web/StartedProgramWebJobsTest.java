/*
 * Starts the whole program the way the servlet listener does, then drives its controllers,
 * filters, Struts actions and servlets. start() writes a temporary home with database settings and
 * the simulation switch. It sets the home and JNDI system properties and runs contextInitialized
 * on a mock servlet context over src/main/webapp. It then builds the MVC context as a child of the
 * root one and wraps it in MockMvc behind the two filters. The admin session, the JdbcTemplate on
 * the root's data source and the Shark engine are shared by all tests. Each test removes what it
 * adds in finally blocks, and stop() deletes rows by their web-jobs prefix before closing the MVC
 * context and then the listener.
 */
package com.valdador.pwfl.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.listener.PlusWorkflowListener;
import com.talrarex.listener.PlusWorkflowListenerTest;
import com.talrarex.servlet.authorization.UserAuthorizationServlet;
import com.talrarex.struts.action.ShowMenuAction;
import com.talrarex.struts.action.ShowProcessHistoryAction;
import com.talrarex.util.HistoryVariable;
import com.talrarex.util.MenuData;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.api.workflow.process.map.element.PackageElement;
import com.valdador.pwfl.applications.appobject.dto.ApplicationObjectDto;
import com.valdador.pwfl.applications.appobject.service.ApplicationObjectService;
import com.valdador.pwfl.api.workflow.process.map.zipped.ZippedPackage;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.impl.xpdl.builder.XpdlBuilderService;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.indexer.workflow.scheduledtask.DeleteDuplicatedActivitiesTask;
import com.valdador.pwfl.web.dto.workflow.process.map.element.ZippedProcessDto;
import com.valdador.pwfl.web.support.workflow.process.map.ProcessMapper;
import com.valdador.pwfl.web.filter.AnonymousUserFilter;
import com.valdador.pwfl.web.filter.UserContextFilter;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.form.eventaction.EventingElement;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import jakarta.servlet.ServletContextEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.naming.Context;
import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Jobs of the web controllers and filters on the program as the listener starts it (PostgreSQL on
 * localhost, db pwfl; the seeded administrator admin signed in; the process simulation switched on
 * in the home's experimental.properties), with the two filters web.xml puts before the
 * DispatcherServlet. Rows added for the tests are removed.
 */
class StartedProgramWebJobsTest {

    /**
     * Template of the process map posted to /simulation. Process "order" has a Register task that
     * edits amount and a send button leading to Approve. The single %s fills Approve's variable
     * references, so an empty fill leaves Approve without any form field. The element part gives
     * one position per activity, in the same order as the activities.
     */
    private static final String MAP = """
            {"model": {"id": "order", "name": "Order",
              "variables": [{"id": "amount", "name": "Amount", "type": "FLOAT"}],
              "activities": [
                {"id": "register", "name": "Register", "variableRefs": [{"id": "amount", "type": "UPDATE", "position": 0}],
                 "acceptButtons": [{"id": "send", "name": "Send", "targetActivityId": "approve"}]},
                {"id": "approve", "name": "Approve", "variableRefs": [%s], "acceptButtons": []}],
              "gateways": [],
              "transitions": [{"id": "t1", "sourceId": "register", "targetId": "approve",
                               "condition": {"type": "button", "acceptButtonId": "send"}}]},
             "element": {"activities": [{"x": 200, "y": 60}, {"x": 400, "y": 60}]}}
            """;

    @TempDir
    static Path homeParent;

    private static PlusWorkflowListener listener;
    private static ServletContextEvent event;
    private static XmlWebApplicationContext mvc;
    private static MockMvc client;
    private static JdbcTemplate jdbc;
    /**
     * The only attribute set is username admin; most requests reuse this session as the signed-in
     * administrator.
     */
    private static final MockHttpSession admin = new MockHttpSession();

    @BeforeAll
    static void start() throws Exception {
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        // The repository folder is where openPackage finds the .xpdl files the tests write by
        // name.
        Files.createDirectories(homeParent.resolve("system/data/repository"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        // Switches on the process simulation that the /simulation tests use.
        Files.writeString(config.resolve("experimental.properties"), "sharkSimulation=true\n");
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        // Names a JNDI factory class from PlusWorkflowListenerTest for the naming lookups made
        // during the start.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        // Web resources are read from src/main/webapp on disk through a file-system loader.
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        // An initializer class from PlusWorkflowListenerTest, applied to the root context before
        // it is refreshed.
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        event = new ServletContextEvent(servletContext);
        listener = new PlusWorkflowListener();
        // Builds the root context and runs the rest of the start; every step below needs it.
        listener.contextInitialized(event);

        // The listener stores the root context in the servlet context; getRequired fails at once
        // if it is missing.
        WebApplicationContext root = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        jdbc = new JdbcTemplate(root.getBean(DataSource.class));
        mvc = new XmlWebApplicationContext();
        // As a child of the root context, the MVC context lets controllers use the root's
        // services, as a DispatcherServlet context would.
        mvc.setParent(root);
        mvc.setServletContext(servletContext);
        mvc.setConfigLocation("classpath:spring/mvc-context.xml");
        mvc.refresh();
        // The filters run in this order before every request, and the default request asks for
        // JSON, so each perform inherits that Accept header.
        client = MockMvcBuilders.webAppContextSetup(mvc)
                .addFilters(new AnonymousUserFilter(), new UserContextFilter())
                .defaultRequest(get("/").accept(MediaType.APPLICATION_JSON))
                .build();
        admin.setAttribute("username", "admin");
    }

    @AfterAll
    static void stop() {
        // Rows are removed by name prefix and user id while the data source is still open, before
        // the contexts close.
        jdbc.update("delete from pm_reports where reportname like 'web-jobs-test%'");
        jdbc.update("delete from usertable where userid in ('web-jobs-anonymous', 'web-jobs-clerk')");
        mvc.close();
        // The listener is shut down after its MVC child, the reverse of the start.
        listener.contextDestroyed(event);
        System.clearProperty(HomeDirectory.HOME_DIRECTORY);
    }

    @Test
    void simulationOfAProcessMapStartsAtItsFirstTaskAndStops() throws Exception {
        // Approve gets a read-only (VIEW) amount field, so both tasks have a form field and the
        // package validates.
        String map = MAP.formatted("{\"id\": \"amount\", \"type\": \"VIEW\", \"position\": 0}");
        JsonNode created = startSimulation(map);
        // Activity ids end with _<process>_<activity>; the simulation starts at register, the
        // first task.
        assertTrue(created.get("activityId").asText().endsWith("_order_register"));
        Path simulations = homeParent.resolve("system/simulations");
        // Each simulation has its own folder under system/simulations, named by its id.
        assertTrue(Files.isDirectory(simulations.resolve(created.get("simulationId").asText())));
        client.perform(delete("/simulation/" + created.get("simulationId").asText()).session(admin)).andExpect(status().isOk());
        // Deleting the simulation removes its folder, leaving the directory empty.
        assertEquals(0, simulations.toFile().list().length);

        // A first simulation is left running to show that the failure below closes it too.
        startSimulation(map);
        // a task without any form field is refused by the package validator: the simulation started for it
        // is closed, and so is the user's earlier one
        Exception refused = assertThrows(Exception.class, () -> client.perform(post("/simulation").session(admin)
                .contentType(MediaType.APPLICATION_JSON).content(MAP.formatted(""))));
        // The upload failure's message survives into the exception MockMvc rethrows.
        assertTrue(refused.getMessage().contains("Failed to upload XPDL [Simulation]"), refused.getMessage());
        // Both folders are gone: the one for the refused map and the earlier one.
        assertEquals(0, simulations.toFile().list().length);
    }

    /**
     * Posts a map as the admin, expects 200 and returns the parsed JSON. Callers read
     * simulationId, activityId and processId from it.
     */
    private static JsonNode startSimulation(String map) throws Exception {
        return new ObjectMapper().readTree(client.perform(post("/simulation").session(admin)
                        .contentType(MediaType.APPLICATION_JSON).content(map))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString());
    }

    @Test
    void differencesOfTwoLoadedPackageVersionsAreDownloaded() throws Exception {
        // Shark's package administration, reached statically once the listener has started the
        // engine.
        PackageAdministration packages = Shark.getInstance().getAdminInterface().getPackageAdministration();
        Path repository = homeParent.resolve("system/data/repository");
        String map = MAP.formatted("{\"id\": \"amount\", \"type\": \"VIEW\", \"position\": 0}");
        Files.writeString(repository.resolve("webjobsdiff.xpdl"), xpdl(map));
        // The second file differs only in the name of the Approve task, which becomes Accept.
        Files.writeString(repository.resolve("webjobsdiff2.xpdl"), xpdl(map.replace("\"Approve\"", "\"Accept\"")));
        // Opening the first file and updating from the second gives two loaded versions of
        // webjobsdiff, with base version "1".
        packages.openPackage("webjobsdiff.xpdl");
        try {
            packages.updatePackage("webjobsdiff", "webjobsdiff2.xpdl");
            // without newPackageVersion the loaded (newest) version is compared with the base one
            String changes = client.perform(get("/xpdlDifference").session(admin)
                            .param("packageId", "webjobsdiff").param("basePackageVersion", "1"))
                    .andExpect(status().isOk())
                    .andExpect(header().string("Content-Disposition", "attachment; filename=\"changes.txt\""))
                    .andReturn().getResponse().getContentAsString();
            // Both names appear, since the text lists the renamed task with its old and new name.
            assertTrue(changes.contains("Approve") && changes.contains("Accept"), changes);
        } finally {
            // Every loaded version is closed, even after a failed assertion, so the package id is
            // free again.
            for (String version : packages.getXMLInterface().getAllPackageVersions("webjobsdiff")) {
                packages.closePackage("webjobsdiff", version);
            }
        }
    }

    /**
     * Turns the map JSON into a DTO, then ProcessMapper makes the process model and its graphic
     * element. Both are wrapped in a package with id webjobsdiff, and XpdlBuilderService writes it
     * out as XPDL.
     */
    private static String xpdl(String map) throws Exception {
        ZippedProcessDto dto = new ObjectMapper().readValue(map, ZippedProcessDto.class);
        ProcessMapper processMapper = new ProcessMapper();
        com.valdador.pwfl.api.workflow.process.map.Package pkg = new com.valdador.pwfl.api.workflow.process.map.Package("webjobsdiff", "Web jobs");
        pkg.getProcesses().add(processMapper.toProcess(dto.getModel()));
        PackageElement pkgElement = new PackageElement();
        pkgElement.getProcesses().add(processMapper.toElement(dto.getElement()));
        return XpdlBuilderService.buildBy(new ZippedPackage(pkg, pkgElement));
    }

    @Test
    void ownReportIsExportedOthersAreForbidden(@TempDir Path dir) throws Exception {
        // A minimal Jasper report that selects the admin's userid, so the CSV export starts with
        // admin.
        Path definition = Files.writeString(dir.resolve("users.jrxml"), """
                <?xml version="1.0" encoding="UTF-8"?>
                <jasperReport xmlns="http://jasperreports.sourceforge.net/jasperreports" name="users" pageWidth="595" pageHeight="842"
                    columnWidth="555" leftMargin="20" rightMargin="20" topMargin="20" bottomMargin="20">
                  <queryString><![CDATA[select userid from usertable where userid = 'admin']]></queryString>
                  <field name="userid" class="java.lang.String"/>
                  <detail><band height="20"><textField><reportElement x="0" y="0" width="200" height="20"/>
                    <textFieldExpression><![CDATA[$F{userid}]]></textFieldExpression></textField></band></detail>
                </jasperReport>
                """);
        // The admin's own report row points to that file; returning id yields the generated key.
        Long own = jdbc.queryForObject("insert into pm_reports (reportname, username, reporttype, reportdefinitionpath)"
                + " values ('web-jobs-test users', 'admin', 'jasper', ?) returning id", Long.class, definition.toString());
        // A report owned by another user, with no definition path; only the ownership check is
        // reached.
        Long others = jdbc.queryForObject("insert into pm_reports (reportname, username, reporttype)"
                + " values ('web-jobs-test other', 'web-jobs-other', 'jasper') returning id", Long.class);

        // CSV export: the attachment name is raport.csv, and the first line is the selected
        // userid.
        client.perform(get("/report/" + own + "/export/csv").session(admin))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment; filename=\"raport.csv\""))
                .andExpect(content().string(org.hamcrest.Matchers.startsWith("admin")));
        // xlsx is not a supported format: the answer is 400 with a message ending in the accepted
        // list.
        client.perform(get("/report/" + own + "/export/xlsx").session(admin))
                .andExpect(status().isBadRequest())
                .andExpect(content().string(org.hamcrest.Matchers.endsWith("csv, excel, pdf")));
        // Another user's report is forbidden (403), even to the administrator.
        client.perform(get("/report/" + others + "/export/csv").session(admin)).andExpect(status().isForbidden());
    }

    @Test
    void applicationsAreCreatedListedUpdatedAndDeleted() throws Exception {
        ObjectMapper json = new ObjectMapper();
        // Creation answers 201 with the new id in the JSON body.
        long first = json.readTree(client.perform(post("/applications").session(admin).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\": \"web-jobs Faktury\", \"iconName\": \"document\", \"iconColor\": \"blue\"}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString()).get("id").asLong();
        long second = json.readTree(client.perform(post("/applications").session(admin).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\": \"web-jobs Umowy\", \"iconName\": \"calendar\", \"iconColor\": \"blue\"}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString()).get("id").asLong();
        try {
            client.perform(put("/applications/" + first).session(admin).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"name\": \"web-jobs Faktury 2024\", \"iconName\": \"document\", \"iconColor\": \"blue\"}"))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.name").value("web-jobs Faktury 2024"));
            // An id this test did not create answers 404 rather than creating a new application.
            client.perform(put("/applications/999999999").session(admin).contentType(MediaType.APPLICATION_JSON)
                            .content("{\"name\": \"web-jobs none\", \"iconName\": \"document\", \"iconColor\": \"blue\"}"))
                    .andExpect(status().isNotFound());
            // The JSONPath filters check that both names are in the list, in any order.
            client.perform(get("/applications").session(admin))
                    .andExpect(jsonPath("$[?(@.name == 'web-jobs Faktury 2024')]").exists())
                    .andExpect(jsonPath("$[?(@.name == 'web-jobs Umowy')]").exists());
        } finally {
            // Deletes run in finally so a failed check still removes both rows; each answers 204.
            client.perform(delete("/applications/" + first).session(admin)).andExpect(status().isNoContent());
            client.perform(delete("/applications/" + second).session(admin)).andExpect(status().isNoContent());
        }
        // Regex filter: no application named web-jobs... is left in the list.
        client.perform(get("/applications").session(admin)).andExpect(jsonPath("$[?(@.name =~ /web-jobs.*/)]").isEmpty());
    }

    @Test
    void anonymousUserReachesOnlyTheAllowedPaths() throws Exception {
        // An anonymous user row with a fixed negative objectid; stop() removes it by userid.
        jdbc.update("insert into usertable (objectid, objectversion, userid, active, anonymous) values (-9001, 0, 'web-jobs-anonymous', true, true)");
        MockHttpSession anonymous = new MockHttpSession();
        anonymous.setAttribute("username", "web-jobs-anonymous");

        // Setting servletPath to /api lets the filters see the path as under /api; the domains
        // endpoint is allowed.
        client.perform(get("/api/authentication/domains").servletPath("/api").session(anonymous)).andExpect(status().isOk());
        // A path outside the allowed set: 400 with the text "Access Denied " and its trailing
        // space.
        client.perform(get("/api/activities/advanced/my/open/open/count").servletPath("/api").session(anonymous))
                .andExpect(status().isBadRequest())
                .andExpect(content().string("Access Denied "));
        // The anonymous user is refused the MFA login page.
        client.perform(get("/MFALogin.do").session(anonymous)).andExpect(status().isBadRequest());
        // the administrator is no anonymous user: his MFA page is the set-up page (no method chosen yet)
        client.perform(get("/MFALogin.do").session(admin)).andExpect(forwardedUrl("/pages/users/mfa/configure2faLogin.jsp"));
    }

    @Test
    void objectsAreAssignedToAnApplicationButNotAnotherApplicationsOwnObject() throws Exception {
        // The service comes from the root context, so objects are made directly, without the web
        // layer.
        ApplicationObjectService objects = mvc.getParent().getBean(ApplicationObjectService.class);
        ObjectMapper json = new ObjectMapper();
        long app = json.readTree(client.perform(post("/applications").session(admin).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\": \"web-jobs Kadry\", \"iconName\": \"document\", \"iconColor\": \"blue\"}"))
                .andReturn().getResponse().getContentAsString()).get("id").asLong();
        long other = json.readTree(client.perform(post("/applications").session(admin).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\": \"web-jobs Umowy\", \"iconName\": \"document\", \"iconColor\": \"blue\"}"))
                .andReturn().getResponse().getContentAsString()).get("id").asLong();
        // The shared object has no owning application; the owned one belongs to the other
        // application.
        Long shared = objects.createApplicationObject(ApplicationObjectDto.builder().name("web-jobs Pracownik")
                .iconName("document").iconColor("blue").build()).getId();
        Long owned = objects.createApplicationObject(ApplicationObjectDto.builder().name("web-jobs Umowa")
                .iconName("document").iconColor("blue").owningApplicationId(other).build()).getId();
        try {
            // Linking the shared object answers 204; the application's list then holds it with
            // showOnObjectList true.
            client.perform(post("/applications/" + app + "/objects/" + shared).session(admin)).andExpect(status().isNoContent());
            client.perform(get("/applications/" + app + "/objects").session(admin))
                    .andExpect(jsonPath("$[0].name").value("web-jobs Pracownik"))
                    .andExpect(jsonPath("$[0].showOnObjectList").value(true));
            // an object owned by another application may not be linked here
            client.perform(post("/applications/" + app + "/objects/" + owned).session(admin)).andExpect(status().isBadRequest());
            // Unlinking answers 204 and leaves the list empty.
            client.perform(delete("/applications/" + app + "/objects/" + shared).session(admin)).andExpect(status().isNoContent());
            client.perform(get("/applications/" + app + "/objects").session(admin)).andExpect(jsonPath("$").isEmpty());
        } finally {
            // Objects are deleted before their applications, and the statuses are not checked, so
            // every step runs.
            objects.deleteApplicationObject(shared);
            objects.deleteApplicationObject(owned);
            client.perform(delete("/applications/" + app).session(admin));
            client.perform(delete("/applications/" + other).session(admin));
        }
    }

    @Test
    void legacyPageIsRenderedByItsView() throws Exception {
        // the Router's .do pages (GET only); //Goto.do is left out: Tomcat merges the slashes, so Struts gets it
        client.perform(get("/WelcomePage.do").session(admin)).andExpect(status().isOk()).andExpect(forwardedUrl("/pages/admin/welcomePage.jsp"));
    }

    @Test
    void formEventsOfEveryElementTypeAreListed() throws Exception {
        // One entry per EventingElement value. FORM comes first, with afterLoadForm as its first
        // event and previousUrl as that event's first property.
        client.perform(get("/workflow/form/events").session(admin))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.elements.length()").value(EventingElement.values().length))
                .andExpect(jsonPath("$.elements[0].type").value("FORM"))
                .andExpect(jsonPath("$.elements[0].events[0].name").value("afterLoadForm"))
                .andExpect(jsonPath("$.elements[0].events[0].properties[0].id").value("previousUrl"))
                // the accept and the table buttons raise the events of the action button
                .andExpect(jsonPath("$.elements[?(@.type == 'ACCEPT_BUTTON')].events[*].name")
                        .value(org.hamcrest.Matchers.contains("click", "hide", "show", "disable", "enable")))
                .andExpect(jsonPath("$.actions").isArray());
    }

    /**
     * Inserts the clerk only when missing, so the two tests that use it can run in any order.
     */
    private static final String CLERK = "insert into usertable (objectid, objectversion, userid, active, anonymous)"
            + " select -9002, 0, 'web-jobs-clerk', true, false where not exists (select 1 from usertable where userid = 'web-jobs-clerk')";

    @Test
    void trialWithoutLicenceIsEmptyAndIsNotStartedOnAUsedSystem() throws Exception {
        // No licence is installed: the trial data is empty and not valid.
        client.perform(get("/trial/get").session(admin))
                .andExpect(jsonPath("$.empty").value(true))
                .andExpect(jsonPath("$.valid").value(false));
        // a system with more than one user is no first run: the start is refused and audited as a failure
        jdbc.update(CLERK);
        // The controller leaves its AuditWrapper in the request attribute audit, read here from
        // the returned request.
        AuditWrapper audit = (AuditWrapper) client.perform(post("/trial/start").session(admin))
                .andExpect(jsonPath("$.success").value(false))
                .andReturn().getRequest().getAttribute("audit");
        assertEquals(AuditTypes.AUDIT_ACTIVATE_TRIAL_LICENSE, audit.getType());
        // The failed start still records a startDate, but no finishDate.
        assertTrue(!audit.isSuccess() && audit.getParams().containsKey("startDate") && !audit.getParams().containsKey("finishDate"));
        // Still empty: the refused start stored no trial.
        client.perform(get("/trial/get").session(admin)).andExpect(jsonPath("$.empty").value(true));
    }

    @Test
    void menuHoldsTheTabsTheRightsOfTheUserOpen() throws Exception {
        // The clerk must exist before the menu is built for that session.
        jdbc.update(CLERK);
        List<String> adminTabs = menu(admin);
        // The administrator's first two tabs, in this order.
        assertEquals(List.of("dashboard", "admin"), adminTabs.subList(0, 2));
        MockHttpSession clerk = new MockHttpSession();
        clerk.setAttribute("username", "web-jobs-clerk");
        List<String> clerkTabs = menu(clerk);
        assertTrue(clerkTabs.contains("dashboard") && !clerkTabs.contains("admin"), clerkTabs.toString());
    }

    @SuppressWarnings("unchecked")
    private static List<String> menu(MockHttpSession session) throws Exception {
        // The request is made on the listener's servlet context, so the action runs against the
        // started program.
        MockHttpServletRequest request = new MockHttpServletRequest(event.getServletContext(), "GET", "/ShowMenu.do");
        request.setSession(session);
        // The Struts action is called directly with an empty mapping and no form; it leaves the
        // menu in the request attribute alMenuItems.
        new ShowMenuAction().execute(new ActionMapping(), null, request, new MockHttpServletResponse());
        // Tab ids in menu order.
        return ((List<MenuData>) request.getAttribute("alMenuItems")).stream().map(MenuData::getId).toList();
    }

    @Test
    void processHistoryListsTheActivitiesOfTheProcess() throws Exception {
        // A minimal XPDL 1.0 package: one process with a manual Review task for performer clerk
        // and one string data field.
        Files.writeString(homeParent.resolve("system/data/repository/webjobshist.xpdl"), String.join("\n",
                "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"webjobshist\" Name=\"Web jobs history\">",
                " <WorkflowProcesses><WorkflowProcess Id=\"webjobsclaim\" Name=\"Claim\">",
                "  <DataFields><DataField Id=\"note\"><DataType><BasicType Type=\"STRING\"/></DataType></DataField></DataFields>",
                "  <Activities><Activity Id=\"review\" Name=\"Review\"><Implementation><No/></Implementation><Performer>clerk</Performer></Activity>",
                "  </Activities>",
                " </WorkflowProcess></WorkflowProcesses>",
                "</Package>"));
        PackageAdministration packages = Shark.getInstance().getAdminInterface().getPackageAdministration();
        packages.openPackage("webjobshist.xpdl");
        String processId = null;
        try {
            // Brings the program's own tables in line with the newly opened package before a
            // process is made from it.
            XpdlTools.updateDataBaseAfterSharkPackageUpdate("webjobshist");
            processId = ServiceFactory.getProcessService().createProcess(new ProcessBuilderDefinition("webjobsclaim", "admin", "webjobshist"));
            MockHttpServletRequest request = history(processId, admin);
            // The forward is showProcessHistory, with the activity list in the session and the
            // process ids on the request.
            assertEquals("showProcessHistory", new ShowProcessHistoryAction().execute(historyMapping(), null, request, new MockHttpServletResponse()).getName());
            HistoryVariable[] activities = (HistoryVariable[]) request.getSession().getAttribute("activitiesHistory");
            assertEquals(1, activities.length);
            // One activity, whose id ends with _package_process_activity.
            assertTrue(activities[0].getActid().endsWith("_webjobshist_webjobsclaim_review"), activities[0].getActid());
            assertEquals("webjobsclaim", request.getAttribute("processDefId"));
            assertEquals(processId, request.getAttribute("processId"));

            // only the latest activity: straight to its detail page
            MockHttpServletRequest latest = history(processId, admin);
            latest.setParameter("onlyLatestActivityDetails", "true");
            ActionForward detail = new ShowProcessHistoryAction().execute(historyMapping(), null, latest, new MockHttpServletResponse());
            // A redirect whose path carries the history activity id of the detail page.
            assertTrue(detail.getRedirect() && detail.getPath().startsWith("/ShowDetailHistory.do?histActivityId="), detail.getPath());
            // no signed-in user: back to the welcome page
            assertEquals("welcome", new ShowProcessHistoryAction().execute(historyMapping(), null, history(processId, new MockHttpSession()),
                    new MockHttpServletResponse()).getName());
        } finally {
            // processId stays null if creation failed, and then the deletion is skipped.
            if (processId != null) {
                ServiceFactory.getProcessService().deleteProcess(processId);
            }
            // Closes every loaded version of the package, as in the diff test.
            for (String version : packages.getXMLInterface().getAllPackageVersions("webjobshist")) {
                packages.closePackage("webjobshist", version);
            }
        }
    }

    @Test
    void viewReportByTheDeadlineNameListsTheActivityWithThatDeadline() throws Exception {
        // The Review task has an asynchronous deadline with the exception name webjobs-late, which
        // the view below searches for.
        Files.writeString(homeParent.resolve("system/data/repository/webjobsdl.xpdl"), String.join("\n",
                "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"webjobsdl\" Name=\"Web jobs deadline\">",
                " <WorkflowProcesses><WorkflowProcess Id=\"webjobsdlclaim\" Name=\"Claim\">",
                "  <Activities><Activity Id=\"review\" Name=\"Review\"><Implementation><No/></Implementation><Performer>clerk</Performer>",
                "   <Deadline Execution=\"ASYNCHR\"><DeadlineCondition>86400000</DeadlineCondition><ExceptionName>webjobs-late</ExceptionName></Deadline>",
                "  </Activity></Activities>",
                " </WorkflowProcess></WorkflowProcesses>",
                "</Package>"));
        PackageAdministration packages = Shark.getInstance().getAdminInterface().getPackageAdministration();
        packages.openPackage("webjobsdl.xpdl");
        String processId = null;
        try {
            XpdlTools.updateDataBaseAfterSharkPackageUpdate("webjobsdl");
            processId = ServiceFactory.getProcessService().createProcess(new ProcessBuilderDefinition("webjobsdlclaim", "admin", "webjobsdl"));
            // a view whose only criterion is the deadline name, shown as its column
            Long view = jdbc.queryForObject("insert into pm_usersearchviews (id, viewname, accesslevel, username, showonlylatestactivitydetails,"
                    + " enabledocumentzipexport) values (nextval('pm_usersearchviews_id_seq'), 'web-jobs-test deadline', 'PRIVATE', 'admin', false, false)"
                    + " returning id", Long.class);
            // viewid is stored as text, hence view.toString(); the variable is active and holds
            // the deadline name as its value.
            jdbc.update("insert into pm_advancesearchvariables (id, viewid, name, value, position, active)"
                    + " values (nextval('pm_advancesearchvariables_id_seq'), ?, 'taskDeadlineName', 'webjobs-late', '0', 'on')", view.toString());
            // A report of type view points at the view by its numeric id.
            Long report = jdbc.queryForObject("insert into pm_reports (reportname, username, reporttype, viewid)"
                    + " values ('web-jobs-test deadline', 'admin', 'view', ?) returning id", Long.class, view);
            // The body is decoded as UTF-8 explicitly rather than by the response's default
            // encoding.
            String csv = client.perform(get("/report/" + report + "/export/csv").session(admin))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(java.nio.charset.StandardCharsets.UTF_8);
            // under the header, the one activity row with its deadline
            assertEquals(List.of("1,webjobs-late"), csv.lines().skip(1).toList(), csv);
        } finally {
            // Variables are deleted first, matched through the views' ids cast to text, and then
            // the view itself.
            jdbc.update("delete from pm_advancesearchvariables where viewid in (select id::text from pm_usersearchviews where viewname = 'web-jobs-test deadline')");
            jdbc.update("delete from pm_usersearchviews where viewname = 'web-jobs-test deadline'");
            if (processId != null) {
                ServiceFactory.getProcessService().deleteProcess(processId);
            }
            for (String version : packages.getXMLInterface().getAllPackageVersions("webjobsdl")) {
                packages.closePackage("webjobsdl", version);
            }
        }
    }

    /**
     * A GET on the listener's servlet context carrying the ProcessId parameter and the given
     * session.
     */
    private static MockHttpServletRequest history(String processId, MockHttpSession session) {
        MockHttpServletRequest request = new MockHttpServletRequest(event.getServletContext(), "GET", "/ShowProcessHistory.do");
        request.setSession(session);
        request.setParameter("ProcessId", processId);
        return request;
    }

    /** The forwards of ShowProcessHistory.do in struts-config.xml and the global ones it uses. */
    private static ActionMapping historyMapping() {
        ActionMapping mapping = new ActionMapping();
        mapping.addForwardConfig(new ActionForward("showProcessHistory", "/pages/showProcessHistory.jsp", false));
        // Only welcome is a redirect; the two JSP forwards are not.
        mapping.addForwardConfig(new ActionForward("welcome", "/WelcomePage.do", true));
        mapping.addForwardConfig(new ActionForward("showErrorMessage", "/pages/showErrorMessage.jsp", false));
        return mapping;
    }

    @Test
    void signInOfTheAdministratorPassesWithTheLicenceProblemOthersAreRefused() throws Exception {
        JsonNode adminAnswer = signIn("admin", "admin");
        // The administrator's sign-in succeeds, while license false reports the missing licence.
        assertTrue(adminAnswer.get("success").asBoolean());
        assertEquals(false, adminAnswer.get("license").asBoolean());
        // without a licence no one but the administrator signs in, whatever the password
        JsonNode clerkAnswer = signIn("web-jobs-clerk", "any");
        assertEquals(false, clerkAnswer.get("success").asBoolean());
        // The message starts with the system's Polish licence-problem text.
        assertTrue(clerkAnswer.get("msg").asText().startsWith("Wystapil problem z licencja systemu"), clerkAnswer.toString());
    }

    private static JsonNode signIn(String username, String password) throws Exception {
        // The servlet is created and called directly, outside the filters, on the listener's
        // servlet context.
        MockHttpServletRequest request = new MockHttpServletRequest(event.getServletContext(), "POST", "/UserAuthorizationServlet");
        request.setParameter("username", username);
        request.setParameter("password", password);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new UserAuthorizationServlet().doPost(request, response);
        return new ObjectMapper().readTree(response.getContentAsString());
    }

    @Test
    void workListOfASimulationKeepsTheChosenStateAndReloadsWithoutIt() throws Exception {
        JsonNode created = startSimulation(MAP.formatted("{\"id\": \"amount\", \"type\": \"VIEW\", \"position\": 0}"));
        String simulationId = created.get("simulationId").asText();
        try {
            // A fresh session, so the stored activityState is seen here and does not reach the
            // shared admin session.
            MockHttpSession session = new MockHttpSession();
            session.setAttribute("username", "admin");
            // With activityState given, the action stores it in the session and redirects to the
            // same page without it.
            client.perform(get("/ShowWorkListSimulation.do").session(session).param("simulationId", simulationId)
                            .param("activityState", "open"))
                    .andExpect(status().is3xxRedirection())
                    .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl(
                            "/ShowWorkListSimulation.do?simulationId=" + simulationId));
            assertEquals("open", session.getAttribute("activityState"));
            // Reloading without the parameter renders the work list page.
            client.perform(get("/ShowWorkListSimulation.do").session(session).param("simulationId", simulationId))
                    .andExpect(forwardedUrl("/pages/workflow/userActivitiesList.jsp"));
            Exception unknown = assertThrows(Exception.class, () -> client.perform(get("/ShowWorkListSimulation.do").session(session)
                    .param("simulationId", "no-such-simulation")));
            // An unknown simulation id fails with a NoSuchElementException as the cause.
            assertTrue(unknown.getCause() instanceof NoSuchElementException, unknown.toString());
        } finally {
            client.perform(delete("/simulation/" + simulationId).session(admin)).andExpect(status().isOk());
        }
    }

    @Test
    void formAndHistoryPagesOfASimulationShowItsTask() throws Exception {
        JsonNode created = startSimulation(MAP.formatted("{\"id\": \"amount\", \"type\": \"VIEW\", \"position\": 0}"));
        String simulationId = created.get("simulationId").asText();
        String processId = created.get("processId").asText();
        try {
            // The form of the simulation's first task goes to task.jsp with the activity name and
            // a JSON form on the request.
            var form = client.perform(get("/ProcessActivitySimulation.do").session(admin).param("simulationId", simulationId)
                            .param("processId", processId).param("activityId", created.get("activityId").asText()))
                    .andExpect(forwardedUrl("/pages/task/task.jsp")).andReturn().getRequest();
            assertEquals("Register", form.getAttribute("activityName"));
            var json = com.jayway.jsonpath.JsonPath.parse((String) form.getAttribute("valdadorForm"));
            assertEquals("amount", json.read("$.form.fields[0].variableId"));
            // amount can be edited on Register, where the map gives it type UPDATE.
            assertEquals(false, json.read("$.form.fields[0].readOnly"));
            // The only button is send, the one accept button of Register.
            assertEquals(List.of("send"), json.read("$.form.buttons"));
            var history = client.perform(get("/ProcessHistorySimulation.do").session(admin).param("simulationId", simulationId)
                            .param("processId", processId))
                    .andExpect(forwardedUrl("/pages/searchProcess/ProcessHistory.jsp")).andReturn().getRequest();
            // The history's first entry is the Register task.
            assertEquals("Register", ((List<Map<String, String>>) history.getAttribute("activities")).get(0).get("name"));
            // an activity the simulation does not have
            Exception unknown = assertThrows(Exception.class, () -> client.perform(get("/ActivityDetailsSimulation.do").session(admin)
                    .param("simulationId", simulationId).param("processId", processId).param("activityId", "nope")));
            // The failure message names the requested activity id.
            assertTrue(unknown.getMessage().contains("Failed to read form of activity [nope]"), unknown.getMessage());
        } finally {
            client.perform(delete("/simulation/" + simulationId).session(admin)).andExpect(status().isOk());
        }
    }

    @Test
    void duplicatedActivitiesAreNotDeletedWithoutASequenceOrAnExistingView() throws Exception {
        // a task instance is made by the context the program registers its components in (no bean of its own)
        DeleteDuplicatedActivitiesTask task = mvc.getParent().getAutowireCapableBeanFactory().createBean(DeleteDuplicatedActivitiesTask.class);
        // With no task sequence the task is refused with the Polish message for a missing
        // sequence.
        ScheduledTaskResult noSequence = task.execute(null, new String[0], "FIRST", null, null);
        assertEquals(false, noSequence.isSuccess());
        assertEquals("Nie podano sekwencji zadan", noSequence.getResult());
        // With a sequence but a view id that no view has, the task is refused with the
        // missing-view message.
        ScheduledTaskResult noView = task.execute(-987654L, new String[] {"review", "approve"}, "FIRST", null, null);
        assertEquals(false, noView.isSuccess());
        assertTrue(noView.getResult().startsWith("Widok nie istnieje"), noView.getResult());
    }
}

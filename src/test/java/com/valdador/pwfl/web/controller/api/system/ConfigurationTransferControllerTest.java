/*
 * Starts the program once for the whole class, as the listener does, against a temporary home. It
 * signs a shared session in as administrator and drives the configuration transfer endpoints
 * through MockMvc with the audit filter added. The tests export the JSON tree, unselect sections
 * by setting metadata.selected to false, add or change entries, and post the tree back for import.
 * Results are checked through the next export and through a JdbcTemplate on the same PostgreSQL
 * database. Each test's finally block deletes the rows it inserted or the import created, because
 * the database outlives the program.
 */
package com.valdador.pwfl.web.controller.api.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talrarex.listener.PlusWorkflowListener;
import com.talrarex.listener.PlusWorkflowListenerTest;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.configuration.ConfigurationImportService;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.web.filter.AuditFilter;

import jakarta.servlet.ServletContextEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.http.MediaType;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The configuration transfer of the program as the listener starts it, signed in as the seeded
 * administrator: the tree the program exports (its system translations and the groups' password profiles included) imports back with
 * two new organisational units and positions, which the next export lists with their links; a new
 * user without a password and no default password is refused. Each import writes one audit row (through the audit
 * filter of web.xml): the service's, with the importers' parameters, or the refusal's. A process's sections import
 * with a header-field list left out, and the same process imported twice keeps one link to its document class;
 * an override import keeps a notification's activities and recipients when their sections are left unselected.
 */
class ConfigurationTransferControllerTest {

    /**
     * GET on this path exports the tree; POST to /import imports one.
     */
    private static final String URL = "/system/configuration/transfer";

    /**
     * Static, because the home must exist when the BeforeAll method starts the program once for
     * all tests.
     */
    @TempDir
    static Path homeParent;
    /**
     * Direct access to the database, for seeding rows, reading audit and link tables, and cleaning
     * up.
     */
    private static JdbcTemplate jdbc;
    private static final PlusWorkflowListener listener = new PlusWorkflowListener();
    private static ServletContextEvent event;
    private static XmlWebApplicationContext mvc;
    private static MockMvc client;
    /**
     * One session for the class: the login in start authenticates it, and every later request
     * passes it.
     */
    private static final MockHttpSession session = new MockHttpSession();

    @BeforeAll
    static void start() throws Exception {
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Files.createDirectories(homeParent.resolve("system/data/repository"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        // Set before the listener starts; cleared only in stop, after the listener has stopped.
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        event = new ServletContextEvent(servletContext);
        // A separate connection to the database named in db.properties.init, bypassing the
        // program.
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl("jdbc:postgresql://localhost:5432/pwfl");
        dataSource.setUser("pwfl");
        dataSource.setPassword("pwfl");
        jdbc = new JdbcTemplate(dataSource);

        // Starts and registers the root context, which the MVC child below takes as its parent.
        listener.contextInitialized(event);
        mvc = new XmlWebApplicationContext();
        mvc.setParent(WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext));
        mvc.setServletContext(servletContext);
        mvc.setConfigLocation("classpath:spring/mvc-context.xml");
        mvc.refresh();
        // MockMvc applies no filters from web.xml, so the audit filter is added to the chain
        // explicitly.
        client = MockMvcBuilders.webAppContextSetup(mvc).addFilters(new AuditFilter()).build();
        // Logs in as the administrator on the shared session.
        client.perform(post("/authentication/login").session(session).param("userName", "admin").param("password", "admin"))
                .andExpect(status().isOk());
    }

    /**
     * Closes the MVC child before the root, then clears the home property.
     */
    @AfterAll
    static void stop() {
        mvc.close();
        listener.contextDestroyed(event);
        System.clearProperty(HomeDirectory.HOME_DIRECTORY);
    }

    @Test
    void exportedTreeImportsBackWithNewStructure() throws Exception {
        try {
            // a group's password profile goes out with the full tree
            jdbc.update("insert into grouptable (objectid, groupid) values (990001, 't-hasla')");
            // Assigns the BASIC default profile to the group inserted just above; both use id
            // 990001, and finally deletes them in reverse order.
            jdbc.update("insert into pm_defaultpswdprofileassign (id, defaultprofile, groupid) values (990001, 'BASIC', 990001)");
            ObjectMapper json = new ObjectMapper();
            // The export must list that group's BASIC profile before the tree is reused as import
            // input.
            ObjectNode tree = (ObjectNode) json.readTree(client.perform(get(URL).session(session))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.passwordPolicy.assignedPasswordProfiles.list[?(@.groupName == 't-hasla')].defaultProfileKey").value("BASIC"))
                    .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
            // only the structure and the system translations go back in; the other sections stay as they are
            for (Iterator<Map.Entry<String, com.fasterxml.jackson.databind.JsonNode>> it = tree.fields(); it.hasNext(); ) {
                Map.Entry<String, com.fasterxml.jackson.databind.JsonNode> section = it.next();
                // Sections without metadata are left untouched. Structure and translations keep
                // their exported selection; every other section is unselected.
                if (section.getValue().has("metadata") && !Set.of("structure", "translations").contains(section.getKey())) {
                    ((ObjectNode) section.getValue().get("metadata")).put("selected", false);
                }
            }
            // Adds two units, with T-KSI under T-ZAR, and two positions, with T-KS under T-PREZ.
            // Each reference names its target by symbol, and every target comes earlier in the
            // same list.
            ObjectNode structure = (ObjectNode) tree.get("structure");
            ((ArrayNode) structure.get("orgunits").get("list"))
                    .add(node(json, "{'symbol':'T-ZAR','name':'Zarząd (test)'}"))
                    .add(node(json, "{'symbol':'T-KSI','name':'Księgowość (test)','higherOrganizationalUnit':{'symbol':'T-ZAR','name':'Zarząd (test)'}}"));
            ((ArrayNode) structure.get("positions").get("list"))
                    .add(node(json, "{'symbol':'T-PREZ','name':'Prezes (test)','organizationalUnit':{'symbol':'T-ZAR'}}"))
                    .add(node(json, "{'symbol':'T-KS','name':'Księgowa (test)','higherPosition':{'symbol':'T-PREZ'},'organizationalUnit':{'symbol':'T-KSI'}}"));

            // Counts import audit rows with an id above a mark, the highest audit id read just
            // before an import.
            String imports = "select count(*) from pm_audits where audittype = 'AUDIT_CONFIG_TRANSFER_IMPORT' and id > ?";
            // coalesce gives 0 when the audit table is empty, so any import row counts.
            Long mark = jdbc.queryForObject("select coalesce(max(id), 0) from pm_audits", Long.class);
            client.perform(post(URL + "/import").session(session).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(tree)))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.errorMsg").doesNotExist())
                    .andExpect(jsonPath("$.success").value(true));
            // the service's audit with the importers' parameters, written once
            assertEquals(1, jdbc.queryForObject(imports + " and auditparams <> ''", Integer.class, mark));
            // Together with the line above: exactly one import row, and it carries parameters.
            assertEquals(1, jdbc.queryForObject(imports, Integer.class, mark));

            // The next export shows the new units and positions, with their higher unit, higher
            // position and unit links resolved by symbol.
            client.perform(get(URL).session(session))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.structure.orgunits.list[?(@.symbol == 'T-KSI')].name").value("Księgowość (test)"))
                    .andExpect(jsonPath("$.structure.orgunits.list[?(@.symbol == 'T-KSI')].higherOrganizationalUnit.symbol").value("T-ZAR"))
                    .andExpect(jsonPath("$.structure.positions.list[?(@.symbol == 'T-KS')].higherPosition.symbol").value("T-PREZ"))
                    .andExpect(jsonPath("$.structure.positions.list[?(@.symbol == 'T-KS')].organizationalUnit.symbol").value("T-KSI"));

            // a new user without a password of his own needs the default password
            tree.set("users", node(json, "{'list':[{'userName':'t-nowy','password':'','userGroups':{'list':[]}}]}"));
            // Mark taken just before the second import, which must be refused because the new user
            // has an empty password and no default password is given.
            mark = jdbc.queryForObject("select max(id) from pm_audits", Long.class);
            // The refusal still answers 200; the failure shows in success false and the error
            // message.
            client.perform(post(URL + "/import").session(session).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(tree)))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.success").value(false))
                    .andExpect(jsonPath("$.errorMsg").value("Invalid defaultUserPassword parameter"));
            // The refused user was not created.
            assertEquals(0, jdbc.queryForObject("select count(*) from usertable where userid = 't-nowy'", Integer.class));
            // The refusal is audited once as unsuccessful.
            assertEquals(1, jdbc.queryForObject(imports + " and not auditsuccess", Integer.class, mark));
        } finally {
            // Runs whether or not the checks passed. The profile assignment goes before its group,
            // and the positions before the units they refer to.
            jdbc.update("delete from pm_defaultpswdprofileassign where id = 990001");
            jdbc.update("delete from grouptable where objectid = 990001");
            jdbc.update("delete from pm_positions where symbol in ('T-PREZ', 'T-KS')");
            jdbc.update("delete from pm_organizationalunits where symbol in ('T-ZAR', 'T-KSI')");
        }
    }

    /**
     * Opens a one-activity XPDL package in the workflow engine and imports, twice, a process
     * section that links it to a new document class and a notification. It then overrides that
     * import with the notification's sub-sections unselected.
     */
    @Test
    void processSectionsImportAgain() throws Exception {
        // The package file goes into the repository directory under the temporary home, and
        // openPackage is then given only its file name.
        Files.writeString(homeParent.resolve("system/data/repository/ttransfer.xpdl"), String.join("\n",
                "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"ttransfer\" Name=\"Transfer\">",
                " <WorkflowProcesses><WorkflowProcess Id=\"ttransfermain\" Name=\"Main\">",
                "  <Activities><Activity Id=\"check\" Name=\"Check\"><Implementation><No/></Implementation></Activity></Activities>",
                " </WorkflowProcess></WorkflowProcesses>",
                "</Package>"));
        PackageAdministration packages = Shark.getInstance().getAdminInterface().getPackageAdministration();
        packages.openPackage("ttransfer.xpdl");
        // Called right after openPackage, before any export or import uses process ttransfermain.
        XpdlTools.updateDataBaseAfterSharkPackageUpdate("ttransfer");
        try {
            ObjectMapper json = new ObjectMapper();
            ObjectNode tree = (ObjectNode) json.readTree(client.perform(get(URL).session(session))
                    .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
            // Unlike the first test, every section with metadata is unselected here; only the
            // archive and workflow nodes set below, which have no metadata, take part.
            tree.forEach(section -> {
                if (section.has("metadata")) {
                    ((ObjectNode) section.get("metadata")).put("selected", false);
                }
            });
            // A device in a temporary directory, a directory on that device, and the document
            // class t-transfer in that directory, which the process below names in its docClasses
            // list.
            tree.set("archive", node(json, "{'devices':{'list':[{'deviceName':'t-transfer','devicePath':{'value':'"
                    + Files.createDirectories(homeParent.resolve("archive")) + "'},'deviceSize':1000000}]},"
                    + "'directories':{'list':[{'directoryName':'t-transfer','device':{'deviceName':'t-transfer'},'directorySize':100000,'directoryThreshold':0}]},"
                    + "'docClasses':{'list':[{'name':'t-transfer','logicalConnection':'OR','docClassDirectory':{'directoryName':'t-transfer'}}]}}"));
            // a selected section may come with no list at all
            tree.set("workflow", node(json, "{'processes':{'list':[{'processDefId':'ttransfermain','headerFields':{'list':null},"
                    + "'docClasses':{'list':['t-transfer']},'notifications':{'list':[{'name':'t-transfer','subject':'Check',"
                    + "'templatePath':{'value':'check.html'},'conditionType':'none','activities':{'list':['check']},"
                    + "'recipients':{'list':[{'recipientType':'user','recipientVal':'admin'}]}}]}}]}}"));
            // the same process imported twice keeps one link to its document class
            for (int i = 0; i < 2; i++) {
                // Both runs must succeed; the count below then shows that the second run added no
                // second link row.
                client.perform(post(URL + "/import").session(session).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(tree)))
                        .andExpect(jsonPath("$.errorMsg").doesNotExist())
                        .andExpect(jsonPath("$.success").value(true));
            }
            assertEquals(1, jdbc.queryForObject("select count(*) from pm_process_docclass where processdefid = 'ttransfermain'", Integer.class));

            // an override that leaves the notification's activities and recipients unselected keeps them
            tree.set("archive", node(json, "{'metadata':{'selected':false}}"));
            // The notification built above; its activities and recipients are replaced by sections
            // unselected through their own metadata.
            ObjectNode notification = (ObjectNode) tree.at("/workflow/processes/list/0/notifications/list/0");
            notification.set("activities", node(json, "{'metadata':{'selected':false}}"));
            notification.set("recipients", node(json, "{'metadata':{'selected':false}}"));
            // Imports through the service bean of the root context, not the endpoint, after
            // converting the tree to the DTO with a Jackson mapper from Spring's builder; archive
            // is now unselected.
            mvc.getParent().getBean(ConfigurationImportService.class).importConfigurationWithResults(
                    Jackson2ObjectMapperBuilder.json().build().treeToValue(tree, ConfigurationDtoRoot.class), null, null, true, true);
            // The activity and the recipient from the earlier imports remain, one of each.
            assertEquals(List.of("check"), jdbc.queryForList("select activitydefid from pm_notificationprocact where processdefid = 'ttransfermain'", String.class));
            assertEquals(List.of("admin"), jdbc.queryForList("select recipientval from pm_notificationrecipient where notificationdefid in"
                    + " (select id::text from pm_notificationdef where name = 't-transfer')", String.class));
        } finally {
            // Closes every version of the package the engine holds.
            for (String version : packages.getXMLInterface().getAllPackageVersions("ttransfer")) {
                packages.closePackage("ttransfer", version);
            }
            // Link and notification rows are deleted first: recipients and activities before the
            // notification definition they point to.
            jdbc.update("delete from pm_process_docclass where processdefid = 'ttransfermain'");
            jdbc.update("delete from pm_notificationrecipient where notificationdefid in (select id::text from pm_notificationdef where name = 't-transfer')");
            jdbc.update("delete from pm_notificationprocact where processdefid = 'ttransfermain'");
            jdbc.update("delete from pm_notificationdef where name = 't-transfer'");
            // The document class is deleted through its service, and only if it exists, before the
            // directory and the device it sits on.
            DocumentClassService documentClasses = mvc.getParent().getBean(DocumentClassService.class);
            DocumentClass documentClass = documentClasses.getDocumentClass("t-transfer", "files");
            if (documentClass != null) {
                documentClasses.delete(documentClass);
            }
            jdbc.update("delete from pm_directories where directoryname = 't-transfer'");
            jdbc.update("delete from pm_devices where devicename = 't-transfer'");
        }
    }

    /**
     * Lets the JSON literals use single quotes: each single quote becomes a double quote before
     * parsing, so the texts cannot contain an apostrophe.
     */
    private static ObjectNode node(ObjectMapper json, String text) throws Exception {
        return (ObjectNode) json.readTree(text.replace('\'', '"'));
    }
}

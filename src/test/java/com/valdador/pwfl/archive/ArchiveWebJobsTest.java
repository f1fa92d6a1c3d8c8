/*
 * Boots the whole program once, as the servlet listener does, on a temporary home directory, then
 * drives it through MockMvc, a Struts action and services taken from the root context. start
 * builds the shared state every test uses: the root context, a child MVC context and client, a
 * JdbcTemplate on the program's own DataSource, and one admin session. Tests create archive
 * objects by exporting the configuration, narrowing it to one section and importing it back. They
 * then add rows by hand with fixed high ids and fixed name prefixes. stop deletes exactly those
 * ids and names, children first, and only then shuts the contexts down.
 */
package com.valdador.pwfl.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talrarex.database.ReportsTable;
import com.talrarex.listener.PlusWorkflowListener;
import com.talrarex.listener.PlusWorkflowListenerTest;
import com.talrarex.struts.action.reports.ShowReportsAction;
import com.talrarex.util.documents.DocumentExpirationUtils;
import com.valdador.pwfl.archive.document.DocumentSearchInformationService;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.web.filter.UserContextFilter;
import com.valdador.pwfl.workflow.rodo.scheduledtask.ChangeDataInProcessTest;

import jakarta.servlet.ServletContextEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.sql.DataSource;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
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
 * Screens of the archive part on the program as the listener starts it (PostgreSQL on localhost, db
 * pwfl, the seeded administrator signed in): a document of a class made by the configuration import
 * is shown by its id and by its link, its details by its own file; a report on a view made by the import is exported from the view's
 * search; the report list of a user holds his own reports or the ones shared with him; the document expiration timer's run
 * starts the process of a class action for each expired document. Rows and files added for the tests are removed.
 */
class ArchiveWebJobsTest {

    /**
     * Used as the document class name, the directory name, the device name, the file description
     * and the view name, so every cleanup query in stop can find its rows by this one string.
     */
    private static final String CLASS = "archive-web-test";
    /**
     * Only the name of the second document class; its files still carry CLASS as description and
     * live in the CLASS directory.
     */
    private static final String EXPIRY = "archive-web-test-expiry";

    /**
     * JUnit fills this static field once, before start runs, and it then serves as the program's
     * home directory for the whole class.
     */
    @TempDir
    static Path homeParent;

    private static PlusWorkflowListener listener;
    private static ServletContextEvent event;
    private static WebApplicationContext root;
    private static XmlWebApplicationContext mvc;
    private static MockMvc client;
    private static JdbcTemplate jdbc;
    /**
     * One session shared by every MockMvc request and by the Struts action in reports; start puts
     * the username attribute on it.
     */
    private static final MockHttpSession admin = new MockHttpSession();

    @BeforeAll
    static void start() throws Exception {
        // The config and repository folders and the init properties file are written before
        // contextInitialized, so the home layout is in place when the listener starts.
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Files.createDirectories(homeParent.resolve("system/data/repository"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        // Points the program at the temporary home; stop clears the property again.
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        // JNDI lookups made during startup go to PlusWorkflowListenerTest.EmptyJndi.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        // Resources resolve against src/main/webapp on disk, so the real JSPs and web files are
        // the ones forwarded to.
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        // The same context initializer the listener's own test uses.
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        event = new ServletContextEvent(servletContext);
        listener = new PlusWorkflowListener();
        // Must run before the next line: getRequiredWebApplicationContext throws if no root
        // context has been stored in the servlet context.
        listener.contextInitialized(event);

        root = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        // Same DataSource as the program, so rows written here are seen by the screens and
        // services under test.
        jdbc = new JdbcTemplate(root.getBean(DataSource.class));
        // The MVC context is a child of the root, so its controllers can reach the root's
        // services; refresh must come after the setters.
        mvc = new XmlWebApplicationContext();
        mvc.setParent(root);
        mvc.setServletContext(servletContext);
        mvc.setConfigLocation("classpath:spring/mvc-context.xml");
        mvc.refresh();
        // Every request passes through UserContextFilter, as in the deployed web application.
        client = MockMvcBuilders.webAppContextSetup(mvc).addFilters(new UserContextFilter()).build();
        admin.setAttribute("username", "admin");
    }

    /**
     * Deletes run children first: activity links and versions before files, then class actions and
     * indexes before the classes, then report shares before reports.
     */
    @AfterAll
    static void stop() throws Exception {
        // Removes the links between files and processes created by the expiry test's processes.
        jdbc.update("delete from pm_activity_document where fileid in (select id from pm_files where description = ?)", CLASS);
        jdbc.update("delete from pm_file_versions where fileid in (select id from pm_files where description = ?)", CLASS);
        jdbc.update("delete from pm_files where description = ?", CLASS);
        jdbc.update("delete from pm_docclass_actions where docclassid in (select id from pm_docclasses where docclassname = ?)", EXPIRY);
        jdbc.update("delete from pm_docclass_indexes where docclassid in (select id from pm_docclasses where docclassname = ?)", EXPIRY);
        DocumentClassService documentClasses = root.getBean(DocumentClassService.class);
        for (String name : List.of(CLASS, EXPIRY)) {
            // The null check lets cleanup pass when a test failed before its class was imported.
            DocumentClass documentClass = documentClasses.getDocumentClass(name, "files");
            if (documentClass != null) {
                documentClasses.delete(documentClass);
            }
        }
        jdbc.update("delete from pm_directories where directoryname = ?", CLASS);
        jdbc.update("delete from pm_devices where devicename = ?", CLASS);
        // The LIKE prefix takes in all three list reports and the view report, since each name
        // begins with archive-web-test.
        jdbc.update("delete from pm_reports_protection where reportid in (select id from pm_reports where reportname like 'archive-web-test%')");
        jdbc.update("delete from pm_reports where reportname like 'archive-web-test%'");
        jdbc.update("delete from pm_usersearchviews where viewname = ?", CLASS);
        // The child MVC context is closed before the listener tears down its parent.
        mvc.close();
        listener.contextDestroyed(event);
        System.clearProperty(HomeDirectory.HOME_DIRECTORY);
    }

    /**
     * Shows a document by id and by link, an unknown link, a name with Polish letters and the
     * details of a document.
     */
    @Test
    void documentOfAnImportedClassIsShownByIdAndByLink() throws Exception {
        // showByLink is set on the class because the second request opens the document by its
        // guid.
        Path device = importArchive("{'name':'" + CLASS + "','showByLink':true,'logicalConnection':'OR',"
                + "'docClassDirectory':{'directoryName':'" + CLASS + "'}}");

        long classId = jdbc.queryForObject("select id from pm_docclasses where docclassname = ?", Long.class, CLASS);
        // The CLASS folder under the device, for example homeParent/archive/archive-web-test/;
        // writing the file below needs it to exist, so it is expected to come from the import.
        String directory = device.resolve(CLASS) + "/";
        Files.writeString(Path.of(directory, "contract-1.txt"), "contract one");
        // file_size 12 is the length of the text written above, and the guid is what showByLink
        // looks up.
        jdbc.update("insert into pm_files (id, file_date, uploader, description, file_size, org_name, system_file_name, path, guid,"
                + " docclassid) values (987650001, now(), 'admin', ?, 12, 'Contract 1.txt', 'contract-1.txt', ?,"
                + " 'f0f0f0f0-0000-4000-8000-000000000001', ?)", CLASS, directory, classId);
        // A single version whose ids all point at the file itself, so it is its own newest
        // version, in the ready state.
        jdbc.update("insert into pm_file_versions (id, fileid, parent_fileid, newest_fileid, version, state)"
                + " values (987650001, 987650001, 987650001, 987650001, 1, 'STATE_READY')");
        // Each class has its own index table named from its id, for example class 42 gives
        // pm_idx00042; expired 0 keeps the document live.
        jdbc.update("insert into pm_idx000" + classId + " (fileid, expired) values (987650001, 0)");

        // processId and activityId come back as request attributes, and sandbox is expected to be
        // false.
        client.perform(get("/documents/987650001/show.do").session(admin).param("processId", "p1").param("activityId", "a1"))
                .andExpect(status().isOk())
                .andExpect(forwardedUrl("/pages/documents/documentShowFile.jsp"))
                .andExpect(request().attribute("success", true))
                .andExpect(request().attribute("documentClassId", classId))
                .andExpect(request().attribute("originalFilename", "Contract 1.txt"))
                .andExpect(request().attribute("processId", "p1"))
                .andExpect(request().attribute("sandbox", false));
        client.perform(get("/documents/showByLink.do").session(admin).param("guid", "f0f0f0f0-0000-4000-8000-000000000001"))
                .andExpect(request().attribute("success", true))
                .andExpect(request().attribute("originalFilename", "Contract 1.txt"));
        // A guid with no file gives success false and the program's error message instead of an
        // error status.
        client.perform(get("/documents/showByLink.do").session(admin).param("guid", "f0f0f0f0-0000-4000-8000-000000000002"))
                .andExpect(request().attribute("success", false))
                .andExpect(request().attribute("errorMessage", "Plik z podanym guid nie istnieje"));

        // a name with Polish letters is shown as it is
        jdbc.update("insert into pm_files (id, file_date, uploader, description, file_size, org_name, system_file_name, path,"
                + " docclassid) values (987650002, now(), 'admin', ?, 12, 'Umowa zażółć.txt', 'contract-1.txt', ?, ?)", CLASS, directory, classId);
        // The second document shares the first one's file on disk; only org_name differs.
        jdbc.update("insert into pm_file_versions (id, fileid, parent_fileid, newest_fileid, version, state)"
                + " values (987650002, 987650002, 987650002, 987650002, 1, 'STATE_READY')");
        jdbc.update("insert into pm_idx000" + classId + " (fileid, expired) values (987650002, 0)");
        // org_name is expected back exactly as stored, with no transliteration or encoding.
        client.perform(get("/documents/987650002/show.do").session(admin))
                .andExpect(request().attribute("originalFilename", "Umowa zażółć.txt"));

        // the details of a document give its own file and refuse the file of another document
        long document = jdbc.queryForObject("select id from pm_idx000" + classId + " where fileid = 987650001", Long.class);
        // document is the index row's id, not the file id; details take class, document and file
        // together.
        DocumentSearchInformationService details = root.getBean(DocumentSearchInformationService.class);
        assertEquals("admin", details.getExtendedDocumentData(classId, document, 987650001L).ownerName());
        // Passing the second document's file together with the first document's id must fail.
        assertThrows(ServiceException.class, () -> details.getExtendedDocumentData(classId, document, 987650002L));
    }

    /**
     * The document expiration timer's run (PlusWorkflow.createDocExpirationTimer) on a class imported with a CREATE_NEW_PROCESS
     * action on DOCUMENT_EXPIRED: each expired document gets a complaint process of its own, holding its client index and the
     * document, and is marked expired, so the next run leaves it; a document not yet expired is untouched.
     */
    @Test
    void expiredDocumentsGetAProcessOfTheirOwnFromTheClassAction() throws Exception {
        // The package is loaded into the repository before the import.
        ChangeDataInProcessTest.loadPackage(homeParent.resolve("system/data/repository"));
        // One STRING index with id 7 named client, and one action on DOCUMENT_EXPIRED with value
        // complaint and value2 7=client; the query below expects each new process's client
        // variable to hold that index's value.
        importArchive("{'name':'" + EXPIRY + "','logicalConnection':'OR','docClassDirectory':{'directoryName':'" + CLASS + "'},"
                + "'indexes':{'list':[{'id':7,'name':'client','type':'STRING'}]},'actions':{'list':[{'name':'expiry',"
                + "'source':'DOCUMENT_EXPIRED','type':'CREATE_NEW_PROCESS','value':'complaint','value2':'7=client'}]}}");
        long classId = jdbc.queryForObject("select id from pm_docclasses where docclassname = ?", Long.class, EXPIRY);
        // The database id of the imported index, which names its column in the index table as
        // idx000 plus this id.
        long indexId = jdbc.queryForObject("select id from pm_docclass_indexes where docclassid = ?", Long.class, classId);
        // Files 987650011 and 987650012 expired a day ago, and 987650013 expires in a day, so only
        // the first two count as expired.
        for (long file = 987650011; file <= 987650013; file++) {
            jdbc.update("insert into pm_files (id, file_date, uploader, description, file_size, org_name, system_file_name, path,"
                    + " docclassid) values (?, now(), 'admin', ?, 1, 'f.txt', 'f.txt', '/', ?)", file, CLASS, classId);
            jdbc.update("insert into pm_file_versions (id, fileid, parent_fileid, newest_fileid, version, state)"
                    + " values (?, ?, ?, ?, 1, 'STATE_READY')", file, file, file, file);
            // The column names are used as the table spells them; the interval is bound as text
            // and cast, giving now() - 1 day or now() + 1 day.
            jdbc.update("insert into pm_idx000" + classId + " (fileid, expiretion_date, expired, idx000" + indexId + ")"
                    + " values (?, now() + ?::interval, 0, ?)", file, file < 987650013 ? "-1 day" : "1 day", "client " + file);
        }
        // Finds, for one file, each process linked to it through pm_activity_document along with
        // that process's client variable.
        String processes = "select p.id, d.variablevaluevchar from pm_activity_document ad join processes p on p.objectid = ad.process"
                + " join processdata d on d.process = p.objectid and d.variabledefinitionid = 'client' where ad.fileid = ?";

        // The timer's job runs twice: the second run must create nothing, so a single row per file
        // below shows that marking a document expired stops it being taken again.
        new DocumentExpirationUtils().test();
        new DocumentExpirationUtils().test();

        List<Map<String, Object>> first = jdbc.queryForList(processes, 987650011L);
        List<Map<String, Object>> second = jdbc.queryForList(processes, 987650012L);
        assertEquals(List.of("client 987650011"), first.stream().map(row -> row.get("variablevaluevchar")).collect(Collectors.toList()));
        assertEquals(List.of("client 987650012"), second.stream().map(row -> row.get("variablevaluevchar")).collect(Collectors.toList()));
        assertEquals(List.of(), jdbc.queryForList(processes, 987650013L));
        // Ordered by fileid, the two past-dated documents are marked 1 and the future one stays 0.
        assertEquals(List.of(1, 1, 0), jdbc.queryForList("select expired from pm_idx000" + classId + " order by fileid", Integer.class));
        // the database is shared with the running program: the test's processes go
        ServiceFactory.getProcessService().deleteProcess((String) first.get(0).get("id"));
        // The pm_activity_document rows left behind are removed in stop.
        ServiceFactory.getProcessService().deleteProcess((String) second.get(0).get("id"));
    }

    /**
     * Imports a private view, adds a view report on it and exports the report as CSV.
     */
    @Test
    void reportOnAnImportedViewIsExportedWithTheViewsColumns() throws Exception {
        ObjectMapper json = new ObjectMapper();
        // The current configuration as exported by the program is the base of the import, so every
        // section keeps the shape the importer expects.
        ObjectNode tree = (ObjectNode) json.readTree(client.perform(get("/system/configuration/transfer").session(admin))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        // Every section except views is deselected, so the import writes only the view.
        for (Iterator<Map.Entry<String, com.fasterxml.jackson.databind.JsonNode>> it = tree.fields(); it.hasNext(); ) {
            Map.Entry<String, com.fasterxml.jackson.databind.JsonNode> section = it.next();
            if (section.getValue().has("metadata") && !section.getKey().equals("views")) {
                ((ObjectNode) section.getValue().get("metadata")).put("selected", false);
            }
        }
        ((ObjectNode) tree.get("views")).set("privateViews", json.readTree(("{'list':[{'viewName':'" + CLASS
                + "','accessLevel':'private','userName':'admin'}]}").replace('\'', '"')));
        ((ObjectNode) tree.get("views").get("publicViews").get("metadata")).put("selected", false);
        // The import must report success before the view's row can be read back below.
        client.perform(post("/system/configuration/transfer/import").session(admin).contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(tree)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(true));
        // The name starts with the cleanup prefix; the insert takes the imported view's id and
        // returns the new report id.
        Long report = jdbc.queryForObject("insert into pm_reports (reportname, username, reporttype, viewid) select"
                + " 'archive-web-test view', 'admin', 'view', id from pm_usersearchviews where viewname = ? returning id", Long.class, CLASS);

        // Exported through the web endpoint with the admin session.
        String csv = client.perform(get("/report/" + report + "/export/csv").session(admin))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // a view without variables has the row number column only, one numbered row per process it finds
        List<String> lines = csv.lines().collect(Collectors.toList());
        assertEquals("Lp", lines.get(0));
        // Rows must be numbered 1, 2, 3 in order; a view that finds no process gives the header
        // only, and the loop then checks nothing.
        for (int row = 1; row < lines.size(); row++) {
            assertEquals(String.valueOf(row), lines.get(row));
        }
    }

    /**
     * Own reports, reports shared with the user and other users' reports, listed by type.
     */
    @Test
    void reportListHoldsTheOwnOrTheSharedReportsOfTheUser() throws Exception {
        // The own report belongs to admin; the other two belong to another user, and only one of
        // them is shared below.
        jdbc.update("insert into pm_reports (reportname, username, reporttype) values ('archive-web-test own', 'admin', 'jasper'),"
                + " ('archive-web-test shared', 'archive-web-test-other', 'jasper'), ('archive-web-test hidden', 'archive-web-test-other', 'jasper')");
        // Shares the shared report with admin through pm_reports_protection.
        jdbc.update("insert into pm_reports_protection (reportid, shareuserid) select id, 'admin' from pm_reports"
                + " where reportname = 'archive-web-test shared'");
        ActionMapping mapping = new ActionMapping();
        // The action returns the forward it finds by this name; reports asserts that it got it.
        mapping.addForwardConfig(new ActionForward("showTypedReports", "/pages/showTypedReports.jsp", false));

        // private gives admin's own report and public the one shared with him; hidden is in
        // neither, and an unknown type gives none.
        assertEquals(List.of("archive-web-test own"), reports(mapping, "private"));
        assertEquals(List.of("archive-web-test shared"), reports(mapping, "public"));
        assertEquals(List.of(), reports(mapping, "nosuch"));
    }

    /** Imports through the configuration transfer the test's device and directory with the given document class. */
    private static Path importArchive(String docClass) throws Exception {
        // createDirectories does nothing when the folder exists, so both imports use the same
        // device folder.
        Path device = Files.createDirectories(homeParent.resolve("archive"));
        ObjectMapper json = new ObjectMapper();
        // Same export-and-narrow step as the view test, keeping only the archive section selected.
        ObjectNode tree = (ObjectNode) json.readTree(client.perform(get("/system/configuration/transfer").session(admin))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        for (Iterator<Map.Entry<String, com.fasterxml.jackson.databind.JsonNode>> it = tree.fields(); it.hasNext(); ) {
            Map.Entry<String, com.fasterxml.jackson.databind.JsonNode> section = it.next();
            if (section.getValue().has("metadata") && !section.getKey().equals("archive")) {
                ((ObjectNode) section.getValue().get("metadata")).put("selected", false);
            }
        }
        ObjectNode archive = (ObjectNode) tree.get("archive");
        // The device points at the temporary folder; the JSON is written with single quotes and
        // then turned into double quotes.
        archive.set("devices", json.readTree(("{'list':[{'deviceName':'" + CLASS + "','devicePath':{'value':'" + device
                + "'},'deviceSize':1000000}]}").replace('\'', '"')));
        // The directory sits on that device.
        archive.set("directories", json.readTree(("{'list':[{'directoryName':'" + CLASS + "','device':{'deviceName':'" + CLASS
                + "'},'directorySize':100000,'directoryThreshold':0}]}").replace('\'', '"')));
        // The caller's class JSON goes in as the only entry of the list.
        archive.set("docClasses", json.readTree(("{'list':[" + docClass + "]}").replace('\'', '"')));
        ((ObjectNode) archive.get("links").get("metadata")).put("selected", false);
        // The import must return success, otherwise the queries for the class id that follow would
        // find nothing.
        client.perform(post("/system/configuration/transfer/import").session(admin).contentType(MediaType.APPLICATION_JSON)
                        .content(json.writeValueAsString(tree)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(true));
        // Returned so callers can place files under the device.
        return device;
    }

    @SuppressWarnings("unchecked")
    private static List<String> reports(ActionMapping mapping, String type) {
        // A request on the root's servlet context carrying the shared admin session and the type
        // parameter.
        MockHttpServletRequest request = new MockHttpServletRequest(root.getServletContext());
        request.setSession(admin);
        request.setParameter("type", type);
        // Called with no form; the action puts its list in the alReports attribute.
        ActionForward forward = new ShowReportsAction().execute(mapping, null, request, new MockHttpServletResponse());
        assertEquals("showTypedReports", forward.getName());
        // Only names with the test prefix are kept, so other reports in the shared database do not
        // change the result.
        return ((List<ReportsTable>) request.getAttribute("alReports")).stream().map(ReportsTable::getReportName)
                .filter(name -> name.startsWith("archive-web-test")).collect(Collectors.toList());
    }
}

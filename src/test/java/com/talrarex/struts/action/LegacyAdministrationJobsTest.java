/*
 * Starts the program once for the whole class through PlusWorkflowListener, with its home in a
 * static temporary folder, then calls Struts actions and PackageProcessesServlet directly with
 * mock requests, sessions and mappings. Each test inserts its own rows and runs an action with a
 * valid form, then with a broken one. It checks the forward name, the messageType attribute and
 * the lists the page reads, and compares the database with what the form asked for. Each test
 * removes its rows in finally, and the listener is stopped once after all tests. request(), get()
 * and mapping() build what the container and struts-config.xml would otherwise supply.
 */
package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.LinkIndexTable;
import com.talrarex.database.LinkTable;
import com.talrarex.listener.PlusWorkflowListener;
import com.talrarex.listener.PlusWorkflowListenerTest;
import com.talrarex.util.workflowData.XpdlTools;
import com.talrarex.struts.form.AddLinkForm;
import com.talrarex.struts.form.DomainForm;
import com.talrarex.servlet.packages.PackageProcessesServlet;
import com.talrarex.struts.form.IndexForm;
import com.talrarex.struts.form.NotificationForm;
import com.talrarex.struts.form.OrgUnitDataForm;
import com.talrarex.struts.form.PositionDataForm;
import com.talrarex.struts.form.ProtectionForm;
import com.talrarex.util.DocClassProtection;
import com.valdador.pwfl.administration.archive.DocumentClassRightInfo;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.substitution.SubstitutionFormDto;
import com.valdador.pwfl.administration.substitution.SubstitutionSearchHelper;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletContextEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.naming.Context;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;

/**
 * The administrator's change forms of struts-config.xml (ChangeOrgUnit.do, ChangePosition.do, ChangeLink.do,
 * ChangeLinkIndex.do, ChangeDomain.do, ChangeNotification.do, DeleteDelegation.do), the delegation search with "only
 * active" and the package processes servlet of web.xml in the program as the listener starts it: each action stores
 * the change and hands the page its new list; a mistake the action checks leaves the row as it was. Rows, processes
 * and packages made for the tests are removed.
 */
class LegacyAdministrationJobsTest {

    @TempDir
    static Path homeParent;

    private static PlusWorkflowListener listener;
    private static ServletContextEvent event;
    private static MockServletContext servletContext;
    private static JdbcTemplate jdbc;

    @BeforeAll
    static void start() throws Exception {
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Files.createDirectories(homeParent.resolve("system/data/repository"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        event = new ServletContextEvent(servletContext);
        listener = new PlusWorkflowListener();
        // Started once, so all tests share the program's state.
        listener.contextInitialized(event);
        // Uses the data source the program itself set up at start.
        jdbc = new JdbcTemplate(DataSourceFactory.getDataSource());
    }

    @AfterAll
    static void stop() {
        listener.contextDestroyed(event);
        System.clearProperty(HomeDirectory.HOME_DIRECTORY);
    }

    @Test
    void unitAndPositionAreChangedButATakenSymbolOrAnEmptyNameIsRefused() throws Exception {
        StructureService structure = ServiceFactory.getStructureService();
        // Two units; accounts is then changed to report to board, with the new position as its
        // director.
        Long board = structure.createOrganizationalUnit(unit("WA Zarzad", "WAZAR"));
        Long accounts = structure.createOrganizationalUnit(unit("WA Ksiegowosc", "WAKSI"));
        Position accountant = new Position();
        accountant.setName("WA Ksiegowa");
        accountant.setSymbol("WAKS1");
        Long position = structure.createPosition(accountant);
        String unitName = "SELECT name FROM pm_organizationalunits WHERE id = ?";
        try {
            OrgUnitDataForm unitForm = new OrgUnitDataForm();
            unitForm.setOrgUnitId(accounts.toString());
            unitForm.setOrgUnitName("WA Dzial ksiegowosci");
            unitForm.setOrgUnitSymbol("WAKSI");
            unitForm.setOrgUnitHigherOrgUnit(board.toString());
            unitForm.setOrgUnitDirector(position.toString());
            MockHttpServletRequest request = request();
            // Forward "showOrgUnits" with messageType "success".
            assertEquals("showOrgUnits", new ChangeOrgUnitAction().execute(mapping(), unitForm, request, new MockHttpServletResponse()).getName());
            assertEquals("success", request.getAttribute("messageType"));
            // queryForList gives a column map in SELECT order; its values as a list compare name,
            // higher unit id and director id in one assertion.
            assertEquals(List.of("WA Dzial ksiegowosci", board, position), jdbc.queryForList(
                    "SELECT name, higherorganizationalunitid, directorpositionid FROM pm_organizationalunits WHERE id = ?", accounts)
                    .get(0).values().stream().toList());

            // Symbol "WAZAR" already belongs to board, so the change is refused and the name set
            // before stays.
            unitForm.setOrgUnitName("WA Zarzad 2");
            unitForm.setOrgUnitSymbol("WAZAR");
            MockHttpServletRequest taken = request();
            new ChangeOrgUnitAction().execute(mapping(), unitForm, taken, new MockHttpServletResponse());
            assertNotEquals("success", taken.getAttribute("messageType"));
            assertEquals("WA Dzial ksiegowosci", jdbc.queryForObject(unitName, String.class, accounts));

            PositionDataForm positionForm = new PositionDataForm();
            positionForm.setPositionId(position.toString());
            // A padded name, which is stored trimmed, as the next assertion shows.
            positionForm.setPositionName(" WA Glowna ksiegowa ");
            positionForm.setPositionSymbol("WAKS1");
            positionForm.setPositionOrganizationalUnit(accounts.toString());
            request = request();
            assertEquals("showPositions", new ChangePositionAction().execute(mapping(), positionForm, request, new MockHttpServletResponse()).getName());
            assertEquals(List.of("WA Glowna ksiegowa", accounts), jdbc.queryForList(
                    "SELECT name, organizationalunitid FROM pm_positions WHERE id = ?", position).get(0).values().stream().toList());

            // An empty name is refused and the stored name remains.
            positionForm.setPositionName("");
            MockHttpServletRequest empty = request();
            new ChangePositionAction().execute(mapping(), positionForm, empty, new MockHttpServletResponse());
            assertNotEquals("success", empty.getAttribute("messageType"));
            assertEquals("WA Glowna ksiegowa", jdbc.queryForObject("SELECT name FROM pm_positions WHERE id = ?", String.class, position));
        } finally {
            // The references between the units and the position are cleared first, so the rows can
            // then be deleted in any order.
            jdbc.update("UPDATE pm_organizationalunits SET directorpositionid = NULL, higherorganizationalunitid = NULL WHERE id IN (?, ?)", board, accounts);
            jdbc.update("DELETE FROM pm_positions WHERE id = ?", position);
            jdbc.update("DELETE FROM pm_organizationalunits WHERE id IN (?, ?)", board, accounts);
        }
    }

    private static OrganizationalUnit unit(String name, String symbol) {
        OrganizationalUnit unit = new OrganizationalUnit();
        unit.setName(name);
        unit.setSymbol(symbol);
        return unit;
    }

    @Test
    void linkAndItsIndexAreRenamedButNotToAnotherLinksName() throws Exception {
        // RETURNING id yields the sequence-generated id straight from the insert.
        Long contracts = jdbc.queryForObject("INSERT INTO pm_links (id, name, description, icon_name, icon_color)"
                + " VALUES (nextval('pm_links_id_seq'), 'WA Umowy', 'umowy', 'FOLDER', 'BLUE') RETURNING id", Long.class);
        Long invoices = jdbc.queryForObject("INSERT INTO pm_links (id, name, description, icon_name, icon_color)"
                + " VALUES (nextval('pm_links_id_seq'), 'WA Faktury', 'faktury', 'FOLDER', 'BLUE') RETURNING id", Long.class);
        // The only index of the contracts link.
        Long index = jdbc.queryForObject("INSERT INTO pm_link_indexes (id, linkid, name, type, index_order)"
                + " VALUES (nextval('pm_link_indexes_id_seq'), ?, 'Numer', 'STRING', 0) RETURNING id", Long.class, contracts);
        try {
            AddLinkForm linkForm = new AddLinkForm();
            linkForm.setLinkId(contracts.toString());
            linkForm.setLinkName("WA Umowy handlowe");
            linkForm.setLinkDescr("umowy z klientami");
            MockHttpServletRequest request = request();
            // The forward, plus the "alLinks" list the page shows, already holding the renamed
            // link.
            assertEquals("showNewLinks", new ChangeLinkAction().execute(mapping(), linkForm, request, new MockHttpServletResponse()).getName());
            assertTrue(((List<?>) request.getAttribute("alLinks")).stream()
                    .anyMatch(link -> "WA Umowy handlowe".equals(((LinkTable) link).getLinkName())));
            assertEquals("umowy z klientami", jdbc.queryForObject("SELECT description FROM pm_links WHERE id = ?", String.class, contracts));

            linkForm.setLinkName("WA Faktury");
            // Taking the other link's name throws out of execute instead of setting a message, and
            // the name stays as it was.
            assertThrows(Exception.class, () -> new ChangeLinkAction().execute(mapping(), linkForm, request(), new MockHttpServletResponse()));
            assertEquals("WA Umowy handlowe", jdbc.queryForObject("SELECT name FROM pm_links WHERE id = ?", String.class, contracts));

            // A trailing space: the name is stored trimmed, and the link may keep its own name.
            linkForm.setLinkName("WA Umowy handlowe ");
            assertEquals("showNewLinks", new ChangeLinkAction().execute(mapping(), linkForm, request(), new MockHttpServletResponse()).getName());
            assertEquals("WA Umowy handlowe", jdbc.queryForObject("SELECT name FROM pm_links WHERE id = ?", String.class, contracts));

            IndexForm indexForm = new IndexForm();
            indexForm.setIndexId(index.toString());
            indexForm.setLinkId(contracts.toString());
            indexForm.setIndexName("Numer umowy");
            indexForm.setIndexDescription("numer z rejestru");
            indexForm.setIndexType("STRING");
            // without a signed-in session the index stays as it was
            assertEquals("welcome", new ChangeLinkIndexAction().execute(mapping(), indexForm, new MockHttpServletRequest(servletContext), new MockHttpServletResponse()).getName());
            // The request without a session gave forward "welcome" and left the index name
            // unchanged.
            assertEquals("Numer", jdbc.queryForObject("SELECT name FROM pm_link_indexes WHERE id = ?", String.class, index));
            request = request();
            // With the signed-in request the rename succeeds, and "alIndecies" lists the index
            // first because contracts has only this one.
            assertEquals("showNewLinkIndecies", new ChangeLinkIndexAction().execute(mapping(), indexForm, request, new MockHttpServletResponse()).getName());
            assertEquals("Numer umowy", ((LinkIndexTable) ((List<?>) request.getAttribute("alIndecies")).get(0)).getIndexName());
            assertEquals("numer z rejestru", jdbc.queryForObject("SELECT description FROM pm_link_indexes WHERE id = ?", String.class, index));
        } finally {
            // The index is deleted before its link.
            jdbc.update("DELETE FROM pm_link_indexes WHERE id = ?", index);
            jdbc.update("DELETE FROM pm_links WHERE id IN (?, ?)", contracts, invoices);
        }
    }

    @Test
    void domainServerIsChangedWithTheNewPasswordEncryptedButNotWithAPortThatIsNoNumber() throws Exception {
        // Only the columns the test needs; the row starts with no password.
        Long domain = jdbc.queryForObject("INSERT INTO pm_domains (id, domainname, domainserver, domainserverport, domainuser)"
                + " VALUES (nextval('pm_domains_id_seq'), 'wa.local', 'ldap.old', 389, 'cn=reader') RETURNING id", Long.class);
        String server = "SELECT domainserver FROM pm_domains WHERE id = ?";
        try {
            DomainForm form = new DomainForm();
            form.setDomainId(domain.toString());
            form.setDomainName("wa.local");
            form.setDomainServer("127.0.0.1");
            form.setDomainServerPort("636");
            form.setDomainUser("cn=reader");
            form.setDomainUserPassword("secret");
            form.setDomainBaseSearch("dc=wa,dc=local");
            form.setUsernameMapping("uid");
            MockHttpServletRequest request = request();
            assertEquals("showNewDomains", new ChangeDomainAction().execute(mapping(), form, request, new MockHttpServletResponse()).getName());
            assertEquals("success", request.getAttribute("messageType"));
            // The port comes back as a Long, 636L, so the form's text was stored as a number.
            assertEquals(List.of("127.0.0.1", 636L, "uid"), jdbc.queryForList(
                    "SELECT domainserver, domainserverport, usernamemapping FROM pm_domains WHERE id = ?", domain).get(0).values().stream().toList());
            String stored = jdbc.queryForObject("SELECT domainuserpassword FROM pm_domains WHERE id = ?", String.class, domain);
            // Neither null nor the plain text "secret"; the stored value is the failure message.
            assertTrue(stored != null && !stored.equals("secret"), stored);

            form.setDomainServer("10.0.0.9");
            form.setDomainServerPort("abc");
            MockHttpServletRequest wrongPort = request();
            new ChangeDomainAction().execute(mapping(), form, wrongPort, new MockHttpServletResponse());
            assertEquals("error", wrongPort.getAttribute("messageType"));
            assertEquals("127.0.0.1", jdbc.queryForObject(server, String.class, domain));
        } finally {
            jdbc.update("DELETE FROM pm_domains WHERE id = ?", domain);
        }
    }

    @Test
    void delegationIsDeletedAndTheListShownWithoutIt() throws Exception {
        // Delegation of user id 1 to itself, starting now, with no end date.
        Long delegation = jdbc.queryForObject("INSERT INTO pm_substitutions (id, substitute, substituted, lstartdate)"
                + " VALUES (nextval('pm_substitutions_id_seq'), 1, 1, ?) RETURNING id", Long.class, System.currentTimeMillis());
        try {
            MockHttpServletRequest request = request();
            // The id comes as a request parameter; the action gets a null form.
            request.setParameter("delegationId", delegation.toString());
            assertEquals("showNewDelegations", new DeleteDelegationAction().execute(mapping(), null, request, new MockHttpServletResponse()).getName());
            assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM pm_substitutions WHERE id = ?", Integer.class, delegation));
            // maxPageSize carries the count of all remaining delegations, as a string.
            assertEquals(String.valueOf(jdbc.queryForObject("SELECT count(*) FROM pm_substitutions", Integer.class)),
                    request.getAttribute("maxPageSize"));
        } finally {
            jdbc.update("DELETE FROM pm_substitutions WHERE id = ?", delegation);
        }
    }

    @Test
    void onlyActiveDelegationSearchListsOneFinishingLaterToday() {
        // from today's midnight until 23:59 today, the administrator for himself
        long today = new LocalDate().toDateTimeAtStartOfDay().getMillis();
        // The end is start + (23·60+59)·60000 = 86,340,000 ms, 23:59 of the same local day, so the
        // row is active whenever the test runs before then.
        Long delegation = jdbc.queryForObject("INSERT INTO pm_substitutions (id, substitute, substituted, lstartdate, lfinishdate)"
                + " VALUES (nextval('pm_substitutions_id_seq'), 1, 1, ?, ?) RETURNING id", Long.class, today, today + (23 * 60 + 59) * 60_000L);
        try {
            SubstitutionFormDto form = SubstitutionFormDto.builder().isSearch(true).build();
            // Page 0 of size 1000, sorted by id descending, so the new, highest id comes first.
            assertTrue(SpringContext.getBean(SubstitutionSearchHelper.class)
                    .findSubstitutions("admin", "ALL", form, 0, 1000, "id", SortDirection.DESC, true).getData().stream()
                    .anyMatch(dto -> delegation.equals(dto.getId())));
        } finally {
            jdbc.update("DELETE FROM pm_substitutions WHERE id = ?", delegation);
        }
    }

    @Test
    void documentClassRightsAreGivenAndTakenButNotWithoutTheClass() throws Exception {
        Long docClass = jdbc.queryForObject("INSERT INTO pm_docclasses (id, docclassname, icon_name, icon_color)"
                + " VALUES (nextval('pm_docclasses_id_seq'), 'WA umowy', 'DOCUMENT', 'BLUE') RETURNING id", Long.class);
        try {
            ProtectionForm form = new ProtectionForm();
            // A right for the user "wa-clerk" at level modify, with adding to the archive,
            // printing and an OR link between conditions.
            form.setUserName("wa-clerk");
            form.setIsGroup("false");
            form.setRightLevel("modify");
            form.setAddDocumentInArchive("true");
            form.setPrintingRight("true");
            form.setConditionsLogicalConnection("OR");
            MockHttpServletRequest request = request();
            request.setParameter("docclassId", docClass.toString());
            assertEquals("showNewDocClassProtections", new ChangeDocClassProtectionAction().execute(mapping(), form, request, new MockHttpServletResponse()).getName());
            // The message attribute serves as the failure text.
            assertEquals("success", request.getAttribute("messageType"), (String) request.getAttribute("message"));
            DocumentClassRightInfo clerk = clerkRight(request);
            assertEquals("MODIFY", clerk.getRightLevel().name());
            // Adding in a process was not set on the form, so it stays false.
            assertTrue(clerk.isCanAddDocumentInArchive() && !clerk.isCanAddDocumentInProcess() && clerk.isCanPrint());
            assertEquals("OR", jdbc.queryForObject("SELECT logical_connection FROM pm_docclass_protections WHERE docclassid = ? AND resourceid = 'wa-clerk'",
                    String.class, docClass));

            // The same form without docclassId is refused with "error".
            MockHttpServletRequest noClass = request();
            new ChangeDocClassProtectionAction().execute(mapping(), form, noClass, new MockHttpServletResponse());
            assertEquals("error", noClass.getAttribute("messageType"));

            // Level "none" removes the protection: the clerk drops out of the list and the table
            // keeps no row for the class.
            form.setRightLevel("none");
            request = request();
            request.setParameter("docclassId", docClass.toString());
            new ChangeDocClassProtectionAction().execute(mapping(), form, request, new MockHttpServletResponse());
            assertEquals(null, clerkRight(request));
            assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM pm_docclass_protections WHERE docclassid = ?", Integer.class, docClass));
        } finally {
            jdbc.update("DELETE FROM pm_docclass_protections WHERE docclassid = ?", docClass);
            // Giving the right also wrote to pm_rights, so that row is removed too.
            jdbc.update("DELETE FROM pm_rights WHERE resource_id = 'wa-clerk'");
            jdbc.update("DELETE FROM pm_docclasses WHERE id = ?", docClass);
        }
    }

    /**
     * The first protection whose right belongs to "wa-clerk", or null if there is none.
     */
    private static DocumentClassRightInfo clerkRight(MockHttpServletRequest request) {
        return ((List<?>) request.getAttribute("alDocClassProtection")).stream().map(row -> ((DocClassProtection) row).getRight())
                .filter(right -> "wa-clerk".equals(right.getResourceName())).findFirst().orElse(null);
    }

    /**
     * Package "watest"; the second file differs only in the activity name "Register order".
     */
    private static final String XPDL = String.join("\n",
            "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"watest\" Name=\"Web-a test\">",
            " <WorkflowProcesses><WorkflowProcess Id=\"order\" Name=\"Order\">",
            "  <DataFields><DataField Id=\"amount\"><DataType><BasicType Type=\"STRING\"/></DataType></DataField></DataFields>",
            "  <Activities><Activity Id=\"register\" Name=\"Register\"><Implementation><No/></Implementation><Performer>clerk</Performer></Activity>",
            "  </Activities>",
            " </WorkflowProcess></WorkflowProcesses>",
            "</Package>");

    @Test
    void notificationIsChangedButNotWithoutSubjectAndProcessesOfAPackageVersionAreListedAndMoved() throws Exception {
        PackageAdministration packages = Shark.getInstance().getAdminInterface().getPackageAdministration();
        Path repository = homeParent.resolve("system/data/repository");
        Files.writeString(repository.resolve("watest.xpdl"), XPDL);
        Files.writeString(repository.resolve("watest2.xpdl"), XPDL.replace("\"Register\"", "\"Register order\""));
        // A package left open by an earlier run is updated instead of opened again.
        if (packages.isPackageOpened("watest")) {
            packages.updatePackage("watest", "watest.xpdl");
        } else {
            packages.openPackage("watest.xpdl");
        }
        XpdlTools.updateDataBaseAfterSharkPackageUpdate("watest");
        // The highest version, compared as numbers, so "10" beats "9".
        String version = packages.getXMLInterface().getAllPackageVersions("watest").stream().max(Comparator.comparing(Integer::valueOf)).get();
        List<String> processes = new ArrayList<>();
        Long notification = jdbc.queryForObject("INSERT INTO pm_notificationdef (id, name, subject, templatepath, conditiontype)"
                + " VALUES (nextval('pm_notificationdef_id_seq'), 'WA zamowienie', 'Nowe zamowienie', 'order.ftl', 'activity') RETURNING id", Long.class);
        try {
            // Two processes of this version, kept in creation order for the list checks.
            for (int i = 0; i < 2; i++) {
                processes.add(ServiceFactory.getProcessService().createProcess(new ProcessBuilderDefinition("order", "admin", "watest")));
            }
            NotificationForm form = new NotificationForm();
            form.setId(notification.toString());
            form.setProcDefId("order");
            form.setName("WA zamowienie przyjete");
            form.setSubject("Zamowienie przyjete");
            form.setPath("order.ftl");
            form.setCondition("activity");
            MockHttpServletRequest request = request();
            // Forward "processEmailNotification"; "activities" comes from process order's
            // definition, whose first row starts with activity id "register".
            assertEquals("processEmailNotification", new ChangeNotificationAction().execute(mapping(), form, request, new MockHttpServletResponse()).getName());
            assertEquals("success", request.getAttribute("messageType"));
            assertEquals("register", ((List<String[]>) request.getAttribute("activities")).get(0)[0]);
            assertEquals("Zamowienie przyjete", jdbc.queryForObject("SELECT subject FROM pm_notificationdef WHERE id = ?", String.class, notification));
            // A blank subject gives "error", and the stored subject stays.
            form.setSubject(" ");
            MockHttpServletRequest noSubject = request();
            new ChangeNotificationAction().execute(mapping(), form, noSubject, new MockHttpServletResponse());
            assertEquals("error", noSubject.getAttribute("messageType"));
            assertEquals("Zamowienie przyjete", jdbc.queryForObject("SELECT subject FROM pm_notificationdef WHERE id = ?", String.class, notification));
            form.setSubject("Zamowienie usuniete");
            // An id a million above the row's names no notification, so the change is refused with
            // "error".
            form.setId(String.valueOf(notification + 1000000));
            MockHttpServletRequest deleted = request();
            new ChangeNotificationAction().execute(mapping(), form, deleted, new MockHttpServletResponse());
            assertEquals("error", deleted.getAttribute("messageType"));

            PackageProcessesServlet servlet = new PackageProcessesServlet();
            // No filter: both processes, the oldest first, because get() sorts by created
            // ascending.
            JsonNode listed = list(servlet, version, null);
            assertEquals(2, listed.get("results").asInt());
            assertEquals(processes.get(0), listed.get("processes").get(0).get("id").asText());
            assertTrue(listed.get("processes").get(0).get("key").asText().length() > 0);
            // A filter on the second process's id leaves one result.
            assertEquals(1, list(servlet, version, "[{\"field\":\"id\",\"type\":\"string\",\"value\":\"" + processes.get(1) + "\"}]").get("results").asInt());
            MockHttpServletResponse unknown = new MockHttpServletResponse();
            // An unknown package answers with HTTP 400.
            servlet.doGet(get("nosuchpackage", "1", null), unknown);
            assertEquals(400, unknown.getStatus());

            // Loads the second file as a new version of watest; the process created next belongs
            // to that version.
            packages.updatePackage("watest", "watest2.xpdl");
            XpdlTools.updateDataBaseAfterSharkPackageUpdate("watest");
            processes.add(ServiceFactory.getProcessService().createProcess(new ProcessBuilderDefinition("order", "admin", "watest")));
            // The new version is taken to be one above the old, e.g. "1" → "2".
            String newest = String.valueOf(Integer.parseInt(version) + 1);
            // With force on, the first listed process moves; an empty failureIds means nothing
            // failed.
            assertTrue(move(servlet, version, newest, listed.get("processes").get(0)).contains("\"failureIds\":{}"));
            // The old version now holds only the second process.
            assertEquals(processes.get(1), list(servlet, version, null).get("processes").get(0).get("id").asText());
            // The new version holds the moved process and the one created after the update.
            assertEquals(2, list(servlet, newest, null).get("results").asInt());
            // a version the package does not have: the process stays where it is, with the reason
            assertTrue(move(servlet, version, "99", listed.get("processes").get(1)).contains(processes.get(1) + "\":\"Brak definicji procesu"));
            // Moving to version "99" was refused with the process id and its reason under
            // failureIds, so one process is still listed.
            assertEquals(1, list(servlet, version, null).get("results").asInt());
        } finally {
            jdbc.update("DELETE FROM pm_notificationdef WHERE id = ?", notification);
            // Deletes all three processes.
            for (String process : processes) {
                ServiceFactory.getProcessService().deleteProcess(process);
            }
            // Closes every version of watest, including the one added in the test.
            for (String opened : packages.getXMLInterface().getAllPackageVersions("watest")) {
                packages.closePackage("watest", opened);
            }
        }
    }

    /**
     * A POST whose actionType is "version", with the target version, force set, and the one
     * process node wrapped in a JSON array.
     */
    private static String move(PackageProcessesServlet servlet, String version, String target, JsonNode process) throws Exception {
        MockHttpServletRequest move = get("watest", version, null);
        move.setParameter("actionType", "version");
        move.setParameter("version", target);
        move.setParameter("force", "true");
        move.setParameter("processes", "[" + process + "]");
        MockHttpServletResponse moved = new MockHttpServletResponse();
        servlet.doPost(move, moved);
        return moved.getContentAsString();
    }

    /**
     * Parses the servlet's JSON answer for the given version and optional filter.
     */
    private static JsonNode list(PackageProcessesServlet servlet, String version, String filter) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.doGet(get("watest", version, filter), response);
        return new ObjectMapper().readTree(response.getContentAsString());
    }

    /**
     * The first ten rows, sorted by creation time ascending; filter is set only when given.
     */
    private static MockHttpServletRequest get(String packageId, String version, String filter) {
        MockHttpServletRequest request = request();
        request.setParameter("packageId", packageId);
        request.setParameter("packageVersion", version);
        request.setParameter("start", "0");
        request.setParameter("limit", "10");
        request.setParameter("sort", "created");
        request.setParameter("dir", "ASC");
        if (filter != null) {
            request.setParameter("filter", filter);
        }
        return request;
    }

    private static MockHttpServletRequest request() {
        // Each action gets a session whose "username" is "admin", as after signing in.
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "POST", "/change.do");
        MockHttpSession session = new MockHttpSession(servletContext);
        session.setAttribute("username", "admin");
        request.setSession(session);
        return request;
    }

    /** The forwards of the actions' mappings in struts-config.xml. */
    private static ActionMapping mapping() {
        ActionMapping mapping = new ActionMapping();
        // Each forward points to /pages/<name>.jsp without a redirect; the tests only read the
        // forward's name.
        for (String name : List.of("welcome", "showOrgUnits", "showPositions", "showNewRoles", "showNewLinks", "showNewLinkIndecies",
                "showNewDomains", "showNewDelegations", "processEmailNotification",
                "showNewDocClassProtections")) {
            mapping.addForwardConfig(new ActionForward(name, "/pages/" + name + ".jsp", false));
        }
        return mapping;
    }
}

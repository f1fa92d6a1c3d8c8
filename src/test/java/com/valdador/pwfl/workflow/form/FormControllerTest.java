/*
 * Runs the form controller and form service against a live workflow engine on a PostgreSQL
 * database. A static setup configures the engine from a temporary home directory, opens the test
 * XPDL package and writes label translations. The first test starts a process, finds its activity
 * by SQL and checks the JSON form built from the extended attributes. The second test drives the
 * auto update endpoint through a request whose dispatcher answers as the task would. FormContext
 * wires the real form classes with JDK proxies for the process, activity, component registry and
 * data chooser services.
 */
package com.valdador.pwfl.workflow.form;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.nullValue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.XpdlDataSourceFactory;
import com.valdador.pwfl.database.shark.SharkDatabaseProperties;
import com.valdador.pwfl.experimental.ExperimentalConfiguration;
import com.valdador.pwfl.transaction.SharkTransactionManagerImpl;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapperHelperImpl;
import com.valdador.pwfl.upgrade.SystemUpgrader;
import com.valdador.pwfl.util.GlobalParams;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.script.ScriptHelper;
import com.valdador.pwfl.web.controller.api.workflow.form.FormController;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserCaller;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserReader;
import com.valdador.pwfl.workflow.form.internal.FormServiceImpl;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The activity form (GET /form) of a process running on the engine, read by the program's
 * FormController and FormServiceImpl from the activity's and variables' extended attributes of
 * the loaded XPDL package, labels from the XPDL translations.
 */
class FormControllerTest {

    /**
     * One package "formtest" with one process "purchase", four data fields and one manual activity
     * "fill", whose extended attributes shape the form. amount is required and updatable, kind is
     * an editable list whose values are separated by a newline entity, and note is view-only as a
     * text area. items is shown through a view-only grid, and the activity also carries one accept
     * button and one auto update.
     */
    private static final String XPDL = String.join("\n",
            "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"formtest\" Name=\"Form test\">",
            " <WorkflowProcesses><WorkflowProcess Id=\"purchase\" Name=\"Purchase\">",
            "  <DataFields>",
            "   <DataField Id=\"amount\"><DataType><BasicType Type=\"FLOAT\"/></DataType>",
            "    <ExtendedAttributes><ExtendedAttribute Name=\"REQUIREMENT\" Value=\"YES\"/></ExtendedAttributes></DataField>",
            "   <DataField Id=\"kind\"><DataType><BasicType Type=\"STRING\"/></DataType>",
            "    <ExtendedAttributes><ExtendedAttribute Name=\"SUBTYPE\" Value=\"LISTBOX_EDIT\"/>",
            "     <ExtendedAttribute Name=\"VALUES\" Value=\"retail&#10;wholesale\"/></ExtendedAttributes></DataField>",
            "   <DataField Id=\"note\"><DataType><BasicType Type=\"STRING\"/></DataType>",
            "    <ExtendedAttributes><ExtendedAttribute Name=\"SUBTYPE\" Value=\"TEXTAREA\"/></ExtendedAttributes></DataField>",
            "   <DataField Id=\"items\"><DataType><BasicType Type=\"STRING\"/></DataType></DataField>",
            "  </DataFields>",
            "  <Activities>",
            "   <Activity Id=\"fill\" Name=\"Fill\"><Implementation><No/></Implementation><Performer>clerk</Performer>",
            "    <ExtendedAttributes>",
            "     <ExtendedAttribute Name=\"VariableToProcess_UPDATE\" Value=\"amount\"/>",
            "     <ExtendedAttribute Name=\"VariableToProcess_UPDATE\" Value=\"kind\"/>",
            "     <ExtendedAttribute Name=\"VariableToProcess_VIEW\" Value=\"note\"/>",
            "     <ExtendedAttribute Name=\"VARIABLE_SET_VIEW\" Value=\"DT_TABLE_ID=positions&#10;items&#10;DT_EVENT_STORE_SELECT=pick()\"/>",
            "     <ExtendedAttribute Name=\"ACTION_ACCEPT_BUTTON\" Value=\"actionName=send&#10;jsAction=check()&#10;checkForm=true\"/>",
            "     <ExtendedAttribute Name=\"AUTO_UPDATE\" Value=\"taskName=calc.do&#10;datasource=amount,kind&#10;destination=note\"/>",
            "    </ExtendedAttributes></Activity>",
            "  </Activities>",
            " </WorkflowProcess></WorkflowProcesses>",
            "</Package>");

    @TempDir
    static Path home;

    /**
     * Set in engine() and shared by the activity lookup of the first test and by the
     * ProcessService proxy.
     */
    private static JdbcTemplate jdbc;

    /** The engine as the start configures it (see EngineProcessFlowTest), with the test package opened. */
    @BeforeAll
    static void engine() throws Exception {
        // Connection settings for a PostgreSQL database on localhost, written into the temporary
        // home's system/config directory before the configuration is read below.
        Path config = Files.createDirectories(home.resolve("system/config"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        // Set before the configuration is read from the home directory; clear() removes it again.
        System.setProperty(HomeDirectory.HOME_DIRECTORY, home.toString());
        ExperimentalConfiguration.initialize();
        MockServletContext servletContext = new MockServletContext();
        GlobalParams.setServletContext(servletContext);
        DatabaseConfig db = Config.read(HomeDirectory.resolve(servletContext).getHomeDirectory()).getDatabaseProperties().getDatabaseConfig();
        // Engine defaults come from the classpath. The same Properties object later receives the
        // repository settings and is passed to Shark.configure.
        Properties sharkConf = PropertiesLoaderUtils.loadAllProperties("config-defaults/PlusWorkflow.conf");
        SharkDatabaseProperties.init(sharkConf, db);
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(db.connection().getConnectionUrl());
        dataSource.setUser(db.connection().getUsername());
        dataSource.setPassword(db.connection().getPassword());
        // Both factories get the same data source, and the JdbcTemplate below queries it directly.
        DataSourceFactory.bindDataSource(dataSource);
        XpdlDataSourceFactory.bindDataSource(dataSource);
        jdbc = new JdbcTemplate(dataSource);
        SystemUpgrader.setSharkConf(sharkConf);
        // The database upgrade runs before the engine is configured.
        new SystemUpgrader().upgrade();

        Path xpdlDir = Files.createDirectories(home.resolve("repository"));
        Files.writeString(xpdlDir.resolve("formtest.xpdl"), XPDL);
        // The engine reads the package from the temporary repository directory through the
        // LocalXmlInterface class.
        sharkConf.setProperty("EXTERNAL_PACKAGES_REPOSITORY", xpdlDir.toString());
        sharkConf.setProperty("XMLInterfaceClassName", "com.valdador.pwfl.xpdl.LocalXmlInterface");
        Shark.configure(sharkConf);
        PackageAdministration packages = Shark.getInstance().getAdminInterface().getPackageAdministration();
        // The database outlives a test run, so an earlier run may have left the package open; in
        // that case it is updated instead of opened a second time.
        if (packages.isPackageOpened("formtest")) {
            packages.updatePackage("formtest", "formtest.xpdl");
        } else {
            packages.openPackage("formtest.xpdl");
        }

        Path translations = Files.createDirectories(home.resolve("translations"));
        // Keys built with XpdlKey for the amount field and for the send button of activity fill;
        // the form shows "Amount" and "Send order" from them.
        Files.writeString(translations.resolve("xpdl.properties"), String.join("\n",
                XpdlKey.forPackage("formtest").forProcess("purchase").forDataField("amount").getKey() + "=Amount",
                XpdlKey.forPackage("formtest").forProcess("purchase").forActivity("fill").forActionButton("send").getKey() + "=Send order"));
        // Initialized only after the translations file has been written.
        I18Nxpdl.initialize(translations.toString());
    }

    @AfterAll
    static void clear() {
        // Only the system property is removed; the engine configuration and the data source
        // bindings stay as set.
        System.clearProperty(HomeDirectory.HOME_DIRECTORY);
    }

    @Test
    void formOfARunningActivityListsItsFieldsGridButtonAndAutoUpdate() throws Exception {
        String processId;
        // The process is created, started and its key read inside one engine transaction, which is
        // committed before the form is read.
        SharkTransaction st = Shark.getInstance().createTransaction();
        try {
            WfProcess process = SharkUtils.createSharkConnection("anna").createProcess(st, "formtest", "purchase");
            process.start(st);
            processId = process.key(st);
            st.commit();
        } finally {
            // Clears the transaction whether or not the commit was reached.
            com.talrarex.util.SharkFunctions.ClearSharkTransaction(st);
        }
        // The activity instance id is taken from the engine's activities table, matched by process
        // key and activity definition id.
        String activityId = jdbc.queryForObject(
                "SELECT id FROM activities WHERE processid = ? AND activitydefinitionid = 'fill'", String.class, processId);

        // A new context for this test; closing it destroys the form beans.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(FormContext.class)) {
            MockMvc mvc = MockMvcBuilders.standaloneSetup(context.getBean(FormController.class)).build();

            // Element 0 is amount: a DecimalField labelled "Amount" from the translations,
            // required because REQUIREMENT is YES, and editable because of
            // VariableToProcess_UPDATE. Element 1 is kind, an editable ListBox with two values.
            // Element 2 is note, a read-only TextArea. Element 3 is the view-only grid at position
            // 3, with no field and event SELECT calling pick(). jsAction "check()" comes back as
            // "check", and the auto update lists are split at the commas.
            mvc.perform(get("/form").param("processId", processId).param("activityId", activityId).accept(MediaType.APPLICATION_JSON))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.activityDefinition.activityDefId").value("fill"))
                    .andExpect(jsonPath("$.processDefinition.packageId").value("formtest"))
                    .andExpect(jsonPath("$.elements[0].field.type").value("DecimalField"))
                    .andExpect(jsonPath("$.elements[0].field.variableName").value("Amount"))
                    .andExpect(jsonPath("$.elements[0].field.required").value(true))
                    .andExpect(jsonPath("$.elements[0].field.readOnly").value(false))
                    .andExpect(jsonPath("$.elements[1].field.type").value("ListBox"))
                    .andExpect(jsonPath("$.elements[1].field.editable").value(true))
                    .andExpect(jsonPath("$.elements[1].field.values", contains("retail", "wholesale")))
                    .andExpect(jsonPath("$.elements[2].field.type").value("TextArea"))
                    .andExpect(jsonPath("$.elements[2].field.readOnly").value(true))
                    .andExpect(jsonPath("$.elements[3].position").value(3))
                    .andExpect(jsonPath("$.elements[3].field").value(nullValue()))
                    .andExpect(jsonPath("$.elements[3].grid.tableId").value("positions"))
                    .andExpect(jsonPath("$.elements[3].grid.readOnly").value(true))
                    .andExpect(jsonPath("$.elements[3].grid.fields[0].variableId").value("items"))
                    .andExpect(jsonPath("$.elements[3].grid.storeEvents[0].eventName").value("SELECT"))
                    .andExpect(jsonPath("$.elements[3].grid.storeEvents[0].functionName").value("pick()"))
                    .andExpect(jsonPath("$.buttons[0].actionName").value("send"))
                    .andExpect(jsonPath("$.buttons[0].buttonName").value("Send order"))
                    .andExpect(jsonPath("$.buttons[0].jsAction").value("check"))
                    .andExpect(jsonPath("$.buttons[0].checkForm").value(true))
                    .andExpect(jsonPath("$.autoUpdates[0].taskName").value("calc.do"))
                    .andExpect(jsonPath("$.autoUpdates[0].dataSource", contains("amount", "kind")))
                    .andExpect(jsonPath("$.autoUpdates[0].destination", contains("note")));

            // MockMvc rethrows an exception the controller leaves unhandled, wrapped in
            // ServletException. The root cause's message names the activity id and the process
            // definition id.
            ServletException unknownActivity = assertThrows(ServletException.class, () -> mvc.perform(get("/form")
                    .param("processId", processId).param("activityId", "nosuchactivity")));
            assertEquals("Activity with id 'nosuchactivity' does not exists in process 'purchase'.",
                    ExceptionUtils.getRootCause(unknownActivity).getMessage());
        } finally {
            // the database is shared with the running program: the process goes again
            ExecutionAdministration engine = SharkUtils.getExecutionAdministration();
            // Aborted first so the process is closed before deleteClosedProcess removes it.
            engine.getProcess(processId).abort();
            engine.deleteClosedProcess(processId);
        }
    }

    /**
     * GET /form/autoupdate forwards to the form's task, which answers its values as XML (text/xml);
     * the answer is the JSON map of the destination variables, in the order of the task's items.
     * A task name that is no path a request could reach (under WEB-INF) is refused.
     */
    @Test
    void autoUpdateAnswersTheTaskXmlValuesAsJson() throws Exception {
        // One context serves all three requests; none of them touches the engine.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(FormContext.class)) {
            MockMvc mvc = MockMvcBuilders.standaloneSetup(context.getBean(FormController.class)).build();
            // Example: the dataSource entries amount and kind reach the task as param and param1.
            // The task therefore answers note = "retail" + " order" and total = 120.5 * 2 = 241.0,
            // and both come back as JSON strings.
            mvc.perform(autoUpdate("{\"autoUpdate\":{\"taskName\":\"calc.do\",\"dataSource\":[\"amount\",\"kind\"],"
                    + "\"destination\":[\"note\",\"total\"]},\"variables\":{\"amount\":120.5,\"kind\":\"retail\"}}"))
                    .andExpect(status().isOk())
                    .andExpect(content().contentTypeCompatibleWith(MediaType.APPLICATION_JSON))
                    .andExpect(jsonPath("$.note").value("retail order"))
                    .andExpect(jsonPath("$.total").value("241.0"));
            // a variable of the form without a value is passed to the task as an empty parameter
            mvc.perform(autoUpdate("{\"autoUpdate\":{\"taskName\":\"calc.do\",\"dataSource\":[\"amount\",\"kind\"],"
                    + "\"destination\":[\"note\",\"total\"]},\"variables\":{\"amount\":120.5,\"kind\":null}}"))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.note").value(" order"));
            // a path under WEB-INF is no task of the application: nothing is forwarded
            mvc.perform(autoUpdate("{\"autoUpdate\":{\"taskName\":\"WEB-INF/web.xml\",\"dataSource\":[],"
                    + "\"destination\":[\"note\"]},\"variables\":{}}"))
                    .andExpect(status().isBadRequest());
        }
    }

    /** The request of the form's script; its dispatcher runs the task at calc.do, a servlet answering text/xml. */
    private static RequestBuilder autoUpdate(String body) {
        // A lambda RequestBuilder lets the request override getRequestDispatcher; MockMvc supplies
        // the servlet context.
        return servletContext -> {
            // Anonymous subclass, so the controller's forward reaches the dispatcher below instead
            // of a servlet.
            MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/form/autoupdate") {
                @Override
                public RequestDispatcher getRequestDispatcher(String path) {
                    // The controller is expected to prefix the task name with a slash, so
                    // "calc.do" arrives as "/calc.do". A dispatch to any other path fails this
                    // assertion.
                    assertEquals("/calc.do", path);
                    return new RequestDispatcher() {
                        @Override
                        public void forward(ServletRequest req, ServletResponse resp) throws IOException {
                            // Answers as XML text, as the task does; the controller turns the item
                            // name/value pairs into the JSON map.
                            resp.setContentType("text/xml");
                            resp.setCharacterEncoding("UTF-8");
                            // note is built from param1 and total is param doubled. Example: with
                            // kind null the controller sends an empty param1, so note becomes "
                            // order".
                            resp.getWriter().write("<items><item><name>note</name><value>" + req.getParameter("param1")
                                    + " order</value></item><item><name>total</name><value>"
                                    + Double.parseDouble(req.getParameter("param")) * 2 + "</value></item></items>");
                        }

                        @Override
                        public void include(ServletRequest req, ServletResponse resp) {
                            // Only forward is expected; an include call fails the request.
                            throw new UnsupportedOperationException("include");
                        }
                    };
                }
            };
            // The JSON body carries the autoUpdate definition and the form variables, and the
            // Accept header asks for JSON back.
            request.setContentType(MediaType.APPLICATION_JSON_VALUE);
            request.addHeader("Accept", MediaType.APPLICATION_JSON_VALUE);
            request.setContent(body.getBytes(StandardCharsets.UTF_8));
            return request;
        };
    }

    /** Reads the process definition row of the engine; the only member the form service calls. */
    static ProcessService processDefinitions() {
        // JDK dynamic proxy implementing ProcessService only; Object methods are answered by
        // objectMethod.
        return (ProcessService) Proxy.newProxyInstance(FormControllerTest.class.getClassLoader(), new Class<?>[] {ProcessService.class},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return objectMethod(proxy, method, args);
                    }
                    // Any other ProcessService method throws, so a new call from the form service
                    // shows up as UnsupportedOperationException naming that method.
                    if (!method.getName().equals("getProcessDefinition")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    // Looks the definition up by its id, taken from args[0]. Rows are ordered by
                    // objectid descending, so the row with the highest objectid is read.
                    return jdbc.query("SELECT packageid, processdefinitionid FROM processdefinitions WHERE processdefinitionid = ? "
                            + "ORDER BY objectid DESC", rs -> {
                                // No matching row yields null rather than an exception.
                                if (!rs.next()) {
                                    return null;
                                }
                                // Only the package id and the definition id are filled in.
                                ProcessDefinition definition = new ProcessDefinition();
                                definition.setPackageId(rs.getString(1));
                                definition.setProcessDefinitionId(rs.getString(2));
                                return definition;
                            }, args[0]);
                });
    }

    /** A collaborator the form of this package does not use (no user lists, no data choosers). */
    @SuppressWarnings("unchecked")
    static <T> T unused(Class<T> type) {
        // Every interface method throws, so the test fails with the method's name if the form of
        // this package reaches the collaborator.
        return (T) Proxy.newProxyInstance(FormControllerTest.class.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return objectMethod(proxy, method, args);
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
    }

    /**
     * Java proxies route equals, hashCode and toString of Object to the handler. equals and
     * hashCode use identity, and the default branch answers toString, for example "ActivityService
     * of the test".
     */
    private static Object objectMethod(Object proxy, java.lang.reflect.Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return proxy.getClass().getInterfaces()[0].getSimpleName() + " of the test";
        }
    }

    /**
     * Wires the real form classes with annotation-driven transactions enabled. The remaining beans
     * are defined here: the engine transaction manager, proxies for the process, activity,
     * registry and data chooser services, and a mock servlet context.
     */
    @Configuration
    @EnableTransactionManagement
    @Import({SpringContext.class, TransactionWrapper.class, TransactionWrapperHelperImpl.class, FormServiceImpl.class,
            DataChooserReader.class, ScriptHelper.class, FormController.class})
    static class FormContext {

        // Registered under the name given by the TransactionManagerFactory constant.
        @Bean(name = TransactionManagerFactory.SHARK_TRANSACTION_MANAGER)
        SharkTransactionManagerImpl sharkTransactionManager() {
            return new SharkTransactionManagerImpl();
        }

        @Bean
        ProcessService processService() {
            // Answers getProcessDefinition from the engine's processdefinitions table.
            return processDefinitions();
        }

        @Bean
        ActivityService activityService() {
            // The form of this package uses no activity service; any call fails.
            return unused(ActivityService.class);
        }

        @Bean
        WorkflowComponentRegistry componentRegistry() {
            // The form of this package reads no workflow component from the registry; any call
            // fails.
            return unused(WorkflowComponentRegistry.class);
        }

        @Bean
        DataChooserCaller dataChooserCaller() {
            // The form of this package has no data chooser; any call fails.
            return unused(DataChooserCaller.class);
        }

        @Bean
        ServletContext servletContext() {
            // A mock context for the ServletContext bean.
            return new MockServletContext();
        }
    }
}

/*
 * Drives the Shark engine end to end on a live PostgreSQL database in four tests that share one
 * engine setup. engine() runs once per class: it writes database settings into a temporary home,
 * binds the data sources and upgrades the schema. It then configures Shark and opens or updates an
 * XPDL package with a review step, an XOR split and a tool activity. The tests start processes
 * through startProcess, either in a transaction they manage themselves or through
 * TransactionWrapper inside a small Spring context. They also download package differences through
 * the web controller and run the database maintenance task, checking results with the static
 * JdbcTemplate. The differences test rewrites and reloads the package, so it changes the engine
 * state the other tests see afterwards.
 */
package com.valdador.pwfl.workflow.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;

import com.valdador.pwfl.administration.scheduledtask.BuilderScheduledTaskDefinitionStyle;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.XpdlDataSourceFactory;
import com.valdador.pwfl.database.task.DatabaseMaintenanceScheduledTask;
import com.valdador.pwfl.database.shark.SharkDatabaseProperties;
import com.valdador.pwfl.experimental.ExperimentalConfiguration;
import com.valdador.pwfl.transaction.SharkTransactionManagerImpl;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapperHelperImpl;
import com.valdador.pwfl.translation.EmptyTranslator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorRegistration;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.upgrade.SystemUpgrader;
import com.valdador.pwfl.web.controller.core.xpdl.xpdl.XpdlDifferencesController;
import com.valdador.pwfl.util.GlobalParams;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;

import jakarta.servlet.ServletException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.api.internal.toolagent.ToolAgentGeneralException;
import org.enhydra.shark.toolagent.AbstractToolAgent;
import org.hibernate.dialect.PostgreSQL82Dialect;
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
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * A process of a loaded XPDL package driven as the program drives it: the engine set up as the start
 * sets it up (config-defaults/PlusWorkflow.conf with the start's database settings, so the program's
 * transaction factories, lock master, Hibernate database manager, tool agent manager and XPDL interface
 * run in it) over the upgraded schema, the process created and started through SharkUtils as a user,
 * that user's task accepted and completed with a decision through SharkClientFunctions, the XOR split
 * leading to a tool activity that the program's LockingToolAgentManager runs, after which the process
 * is closed.
 */
class EngineProcessFlowTest {

    /**
     * Review is a manual step with an XOR split: the transition to archive fires when decision
     * equals yes, otherwise rework follows. The archive activity calls copyDecision, whose
     * ToolAgentClass attribute names the nested CopyToolAgent, passing decision as IN and archived
     * as OUT. decision starts as none, so a process whose decision is never set would go to
     * rework.
     */
    private static final String XPDL = String.join("\n",
            "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"enginetest\" Name=\"Engine test\">",
            " <Applications><Application Id=\"copyDecision\"><FormalParameters>",
            "  <FormalParameter Id=\"in\" Mode=\"IN\"><DataType><BasicType Type=\"STRING\"/></DataType></FormalParameter>",
            "  <FormalParameter Id=\"out\" Mode=\"OUT\"><DataType><BasicType Type=\"STRING\"/></DataType></FormalParameter>",
            "  </FormalParameters><ExtendedAttributes><ExtendedAttribute Name=\"ToolAgentClass\"",
            "   Value=\"com.valdador.pwfl.workflow.process.EngineProcessFlowTest$CopyToolAgent\"/></ExtendedAttributes></Application></Applications>",
            " <WorkflowProcesses><WorkflowProcess Id=\"request\" Name=\"Request\">",
            "  <DataFields>",
            "   <DataField Id=\"decision\"><DataType><BasicType Type=\"STRING\"/></DataType><InitialValue>\"none\"</InitialValue></DataField>",
            "   <DataField Id=\"archived\"><DataType><BasicType Type=\"STRING\"/></DataType></DataField>",
            "  </DataFields>",
            "  <Activities>",
            "   <Activity Id=\"review\" Name=\"Review\"><Implementation><No/></Implementation><Performer>clerk</Performer>",
            "    <TransitionRestrictions><TransitionRestriction><Split Type=\"XOR\"/></TransitionRestriction></TransitionRestrictions></Activity>",
            "   <Activity Id=\"archive\" Name=\"Archive\"><Implementation><Tool Id=\"copyDecision\" Type=\"APPLICATION\">",
            "    <ActualParameters><ActualParameter>decision</ActualParameter><ActualParameter>archived</ActualParameter></ActualParameters>",
            "    </Tool></Implementation></Activity>",
            "   <Activity Id=\"rework\" Name=\"Rework\"><Implementation><No/></Implementation><Performer>clerk</Performer></Activity>",
            "  </Activities>",
            "  <Transitions>",
            "   <Transition Id=\"t1\" From=\"review\" To=\"archive\"><Condition Type=\"CONDITION\">decision == \"yes\"</Condition></Transition>",
            "   <Transition Id=\"t2\" From=\"review\" To=\"rework\"><Condition Type=\"OTHERWISE\"/></Transition>",
            "  </Transitions>",
            " </WorkflowProcess></WorkflowProcesses>",
            "</Package>");

    /** The application of the tool activity: copies its IN parameter to its OUT parameter, marked. */
    public static class CopyToolAgent extends AbstractToolAgent {
        /**
         * The base class handles the call first, and only then is the OUT value written.
         * Exceptions other than ToolAgentGeneralException are wrapped, so the method throws
         * nothing beyond its declared exception.
         */
        @Override
        public void invokeApplication(org.enhydra.shark.api.SharkTransaction t, long handle, String applicationName, String procInstId,
                String assId, AppParameter[] parameters, Integer appMode) throws ToolAgentGeneralException {
            try {
                super.invokeApplication(t, handle, applicationName, procInstId, assId, parameters, appMode);
            } catch (ToolAgentGeneralException e) {
                throw e;
            } catch (Exception e) {
                throw new ToolAgentGeneralException(e);
            }
            // The indexes follow the ActualParameters order in the XPDL, 0 for decision and 1 for
            // archived. Example: decision yes gives archived the value archived:yes, which the
            // first test asserts.
            parameters[1].the_value = "archived:" + parameters[0].the_value;
            status = 4;
        }
    }

    @TempDir
    static Path home;

    /**
     * Set in engine() over the same data source as the engine, so queries see what the engine
     * committed.
     */
    private static JdbcTemplate jdbc;

    /** The engine as the start configures it, with the test package opened from its repository. */
    @BeforeAll
    static void engine() throws Exception {
        Path config = Files.createDirectories(home.resolve("system/config"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        System.setProperty(HomeDirectory.HOME_DIRECTORY, home.toString());
        // The exception is swallowed, so the setup also works when this class runs after another
        // one in the same JVM that has already initialised the configuration.
        try {
            ExperimentalConfiguration.initialize();
        } catch (IllegalStateException alreadyInitialized) {
            // one instance per JVM, as at the start
        }
        MockServletContext servletContext = new MockServletContext();
        GlobalParams.setServletContext(servletContext);
        DatabaseConfig db = Config.read(HomeDirectory.resolve(servletContext).getHomeDirectory()).getDatabaseProperties().getDatabaseConfig();
        Properties sharkConf = PropertiesLoaderUtils.loadAllProperties("config-defaults/PlusWorkflow.conf");
        SharkDatabaseProperties.init(sharkConf, db);
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(db.connection().getConnectionUrl());
        dataSource.setUser(db.connection().getUsername());
        dataSource.setPassword(db.connection().getPassword());
        DataSourceFactory.bindDataSource(dataSource);
        // The XPDL data source is bound only when none is bound yet, so a binding left by an
        // earlier test class is kept; the plain data source is rebound every time.
        if (XpdlDataSourceFactory.findDataSource().isEmpty()) {
            XpdlDataSourceFactory.bindDataSource(dataSource);
        }
        jdbc = new JdbcTemplate(dataSource);
        SystemUpgrader.setSharkConf(sharkConf);
        // Runs before Shark.configure, so the engine finds its tables; it relies on the engine
        // settings handed over on the line above.
        new SystemUpgrader().upgrade();

        Path xpdlDir = Files.createDirectories(home.resolve("repository"));
        Files.writeString(xpdlDir.resolve("enginetest.xpdl"), XPDL);
        // Points the repository at the temporary folder, so enginetest.xpdl below resolves to the
        // file just written.
        sharkConf.setProperty("EXTERNAL_PACKAGES_REPOSITORY", xpdlDir.toString());
        // the XML interface the start puts into the engine (PlusworkflowXmlInterface.overwriteSharkXmlInterface)
        sharkConf.setProperty("XMLInterfaceClassName", "com.valdador.pwfl.xpdl.LocalXmlInterface");
        Shark.configure(sharkConf);
        PackageAdministration packages = Shark.getInstance().getAdminInterface().getPackageAdministration();
        // An already open package is updated from the file, so the loaded process definition
        // matches the XPDL constant even if the engine kept an older one.
        if (packages.isPackageOpened("enginetest")) {
            packages.updatePackage("enginetest", "enginetest.xpdl");
        } else {
            packages.openPackage("enginetest.xpdl");
        }
    }

    /**
     * Only the system property is cleared; the engine and the data source bindings remain for the
     * rest of the JVM.
     */
    @AfterAll
    static void clear() {
        System.clearProperty(HomeDirectory.HOME_DIRECTORY);
    }

    @Test
    void acceptedAndCompletedTaskLeadsThroughTheToolActivityToTheClosedProcess() throws Exception {
        String processId;
        // The test owns this transaction: the commit makes the process visible to the separate
        // JDBC connection used below, and the finally clears the transaction even when
        // startProcess throws.
        SharkTransaction st = Shark.getInstance().createTransaction();
        try {
            processId = startProcess(st);
            st.commit();
        } finally {
            SharkFunctions.ClearSharkTransaction(st);
        }

        // The started process already has its review activity, and its id is needed to accept the
        // task.
        String reviewId = jdbc.queryForObject(
                "SELECT id FROM activities WHERE processid = ? AND activitydefinitionid = 'review'", String.class, processId);
        // Accepts the review task as the process's user, sets decision to yes and completes it in
        // one call. The XOR split then routes to archive, whose tool has run by the time this
        // returns, as the state check right after shows.
        assertTrue(SharkClientFunctions.acceptTaskAndSetVariable(processId, reviewId, "anna", Map.of("decision", "yes")));

        assertEquals("closed.completed", processState(processId));
        // The tool agent copied yes into archived with its prefix.
        assertEquals("archived:yes", jdbc.queryForObject("SELECT d.variablevaluevchar FROM processdata d JOIN processes p ON p.objectid = d.process "
                + "WHERE p.id = ? AND d.variabledefinitionid = 'archived'", String.class, processId));
        // Exactly the review and archive activities have state 1000007, sorted by definition id;
        // rework is absent from the list, so the split took the condition branch.
        assertEquals("archive,review", String.join(",", jdbc.queryForList(
                "SELECT activitydefinitionid FROM activities WHERE processid = ? AND state = 1000007 ORDER BY activitydefinitionid",
                String.class, processId)));
    }

    /**
     * Shark transactions of the program's TransactionWrapper over SharkTransactionManagerImpl: the
     * work is committed when the code returns, rolled back when it throws.
     */
    @Test
    void sharkTransactionOfTheWrapperCommitsOrRollsBack() {
        // The context registers SpringContext, the wrapper with its helper and the Shark
        // transaction manager; the wrapper is used only while this context is open.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SharkTransactions.class)) {
            String committed = TransactionWrapper.get().doInSharkTransaction(
                    (TransactionWrapper.SharkCallable<String>) EngineProcessFlowTest::startProcess);
            // Work done in the callable is already visible over JDBC once doInSharkTransaction
            // returns.
            assertEquals("open.running", processState(committed));

            // Holds the id created inside the failing lambda, which cannot return it because it
            // throws.
            AtomicReference<String> rolledBack = new AtomicReference<>();
            assertThrows(IllegalStateException.class, () -> TransactionWrapper.get().doInSharkTransaction((TransactionWrapper.SharkRunnable) t -> {
                rolledBack.set(startProcess(t));
                throw new IllegalStateException("form not valid");
            }));
            // No row remains for the id, so creating and starting were rolled back with the
            // exception, and that exception reached the caller as the same IllegalStateException.
            assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM processes WHERE id = ?", Integer.class, rolledBack.get()));
        }
    }

    /**
     * The differences download of the program (XpdlDifferencesController over the packages the
     * engine keeps): the package loaded again with a renamed activity, its two latest versions
     * compared; a package that is not loaded is refused.
     */
    @Test
    void differencesOfTwoPackageVersionsAreDownloadedAsText() throws Exception {
        // The version loaded now is the base; updating the package with the renamed activity
        // produces the newer version compared below.
        String base = XpdlPackageManager.getInstance().getPackage("enginetest").getInternalVersion();
        // Only the Rework activity name changes, so the report must mention that activity and not
        // Review.
        Files.writeString(home.resolve("repository/enginetest.xpdl"), XPDL.replace("Name=\"Rework\"", "Name=\"Correction\""));
        Shark.getInstance().getAdminInterface().getPackageAdministration().updatePackage("enginetest", "enginetest.xpdl");
        String updated = XpdlPackageManager.getInstance().getPackage("enginetest").getInternalVersion();

        // The context holds SpringContext and the beans scanned from the differences package, and
        // is refreshed before the controller is set up; the controller itself is created directly
        // for a standalone MockMvc.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.register(SpringContext.class);
            context.scan("com.valdador.pwfl.xpdl.internal.differences");
            context.refresh();
            MockMvc mvc = MockMvcBuilders.standaloneSetup(new XpdlDifferencesController()).build();

            // The expected line nests package, process and activity names and shows the old and
            // new name in quotes; the response is an attachment named changes.txt.
            mvc.perform(get("/xpdlDifference").param("packageId", "enginetest").param("basePackageVersion", base)
                            .param("newPackageVersion", updated))
                    .andExpect(status().isOk())
                    .andExpect(header().string("Content-Disposition", "attachment; filename=\"changes.txt\""))
                    .andExpect(content().string(containsString("PACK Engine test / PROCESS Request / ACTIVITY Rework: NAME MODIFIED: \"Rework\" -> \"Correction\"")))
                    .andExpect(content().string(not(containsString("ACTIVITY Review"))));

            // MockMvc rethrows the controller's failure as a ServletException; the root cause
            // carries the message naming the package id and the base version.
            ServletException unknownPackage = assertThrows(ServletException.class, () -> mvc.perform(get("/xpdlDifference")
                    .param("packageId", "nosuchpackage").param("basePackageVersion", "1").param("newPackageVersion", "2")));
            assertEquals("Package [nosuchpackage] in version [1] is not loaded", ExceptionUtils.getRootCause(unknownPackage).getMessage());
        }
    }

    /**
     * The database maintenance task as the scheduled task registry builds and runs it, on the
     * connection of the program's TransactionWrapper: the statistics of the database are updated
     * (VACUUM ANALYZE of PostgreSQL) and the run reports success.
     */
    @Test
    void databaseMaintenanceTaskUpdatesTheStatisticsOfTheDatabase() throws Exception {
        // HibernateUtil may already be set up by another test class in the same JVM, so it is
        // initialised here only when no vendor is set yet.
        if (HibernateUtil.getDatabaseVendor() == null) {
            // as the session factory bean of the program does (DynamicMappingSessionFactoryBean)
            LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(DataSourceFactory.getDataSource());
            builder.setProperty("hibernate.dialect", PostgreSQL82Dialect.class.getName());
            HibernateUtil.init(builder.buildSessionFactory(), new PostgreSQL82Dialect(), DatabaseVendor.PostgreSQL, builder);
        }
        // The task is built the registry's way, but its instances come from plain instantiation
        // instead of a Spring context, with the same empty-translator registry in the style.
        BuilderScheduledTaskDefinitionStyle style = new BuilderScheduledTaskDefinitionStyle();
        ReflectionTestUtils.setField(style, "translators", new NoMessages());
        ScheduledTask<?> task = (ScheduledTask<?>) style.create(DatabaseMaintenanceScheduledTask.class,
                new com.valdador.pwfl.component.support.InstanceFactory() {
                    public <T> T createInstance(Class<T> clazz) {
                        return org.springframework.beans.BeanUtils.instantiateClass(clazz);
                    }
                }).get(0);
        assertEquals("database-maintenance-scheduled-task", task.getId());

        // Reads the database's own clock, so the comparison with last_vacuum and last_analyze does
        // not depend on the clock of the machine running the test.
        Timestamp before = jdbc.queryForObject("SELECT now()", Timestamp.class);
        // The transaction context is open only around the invocation.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SharkTransactions.class)) {
            Object result = task.invokeWithResult(new Parameters(Collections.emptyList()),
                    new Object[] {org.apache.log4j.Logger.getLogger("database-maintenance-test")});
            assertTrue(((ScheduledTaskResult) result).isSuccess());
        }
        // pg_stat_user_tables records when each table was last vacuumed and analysed manually; for
        // processes both times must be no earlier than the moment read before the run.
        assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM pg_stat_user_tables WHERE relname = 'processes' "
                + "AND last_vacuum >= ? AND last_analyze >= ?", Integer.class, before, before));
    }

    /**
     * Translator registry for the definition style: every lookup yields EmptyTranslator.INSTANCE
     * or an empty collection, and registering throws.
     */
    private static final class NoMessages implements TranslatorRegistry {
        public TranslatorRegistration register(String name, Translator translator, TranslatorScope scope) {
            throw new UnsupportedOperationException();
        }

        public Translator get(String name) {
            return EmptyTranslator.INSTANCE;
        }

        public Translator get(String name, TranslatorScope scope) {
            return EmptyTranslator.INSTANCE;
        }

        public List<Translator> getAll(TranslatorScope scope) {
            return Collections.emptyList();
        }

        public Map<String, Translator> getAllByName(TranslatorScope scope) {
            return Collections.emptyMap();
        }

        public Translator forClass(Class<?> clazz) {
            return EmptyTranslator.INSTANCE;
        }
    }

    /**
     * A minimal context of SpringContext, the wrapper with its helper, and the Shark transaction
     * manager under its factory name; no Hibernate transaction manager is defined here.
     */
    @Configuration
    @Import({SpringContext.class, TransactionWrapper.class, TransactionWrapperHelperImpl.class})
    static class SharkTransactions {

        // Registered under the SHARK_TRANSACTION_MANAGER name of TransactionManagerFactory, so
        // lookups by that name find this instance.
        @Bean(name = TransactionManagerFactory.SHARK_TRANSACTION_MANAGER)
        SharkTransactionManagerImpl sharkTransactionManager() {
            return new SharkTransactionManagerImpl();
        }
    }

    /** Creates and starts a process of the test package as user "anna"; returns its id. */
    private static String startProcess(SharkTransaction st) {
        // The caller owns the transaction, and this method neither commits nor rolls back. Checked
        // engine exceptions are wrapped in IllegalStateException, so the method fits the callable
        // and runnable lambdas of TransactionWrapper.
        try {
            WfProcess process = SharkUtils.createSharkConnection("anna").createProcess(st, "enginetest", "request");
            process.start(st);
            // The key is the process id that the processes table stores in its id column and that
            // the queries of this class match.
            return process.key(st);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the state key of the process by joining processes with processstates on its state
     * reference; queryForObject fails unless exactly one row matches.
     */
    private static String processState(String processId) {
        return jdbc.queryForObject(
                "SELECT s.keyvalue FROM processes p JOIN processstates s ON s.objectid = p.state WHERE p.id = ?", String.class, processId);
    }
}

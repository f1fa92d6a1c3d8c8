/*
 * Runs the ChangeDataInProcess scheduled task end to end against a local PostgreSQL database and a
 * live Shark engine. It also holds the rodotest package text and loadPackage for other test
 * classes. Setup matches ChangeDataInActivityTest, except that the package goes through
 * loadPackage, which updates a package that is already open. The test starts a complaint process
 * and inserts its index row. It then checks that the client value is replaced in processdata,
 * every activity copy and pm_idx_complaint, and that an amount array changes only in matching
 * elements. It also checks the error for an unknown process id. Finally it aborts and deletes the
 * process through the engine and removes the index row.
 */
package com.valdador.pwfl.workflow.rodo.scheduledtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.administration.scheduledtask.BuilderScheduledTaskDefinitionStyle;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.component.Argument;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.XpdlDataSourceFactory;
import com.valdador.pwfl.database.shark.SharkDatabaseProperties;
import com.valdador.pwfl.experimental.ExperimentalConfiguration;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.translation.EmptyTranslator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorRegistration;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.upgrade.SystemUpgrader;
import com.valdador.pwfl.util.GlobalParams;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.rodo.service.ArrayDataUpdateService;
import com.valdador.pwfl.workflow.rodo.service.DataUpdateService;
import com.valdador.pwfl.workflow.rodo.service.PmIdxSynchronizationAdapterImpl;
import com.valdador.pwfl.workflow.rodo.service.WorkflowDataColumnResolver;
import com.valdador.pwfl.workflow.rodo.service.WorkflowMetaFinder;
import com.valdador.pwfl.workflow.variable.VariableTypeResolverImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.hibernate.SessionFactory;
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
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The personal data task ChangeDataInProcess as the scheduled task registry builds and runs it:
 * a value of a process variable is replaced in the process, in its activities and in the process
 * index table that the program creates for the loaded package.
 */
public class ChangeDataInProcessTest {

    /** The package rodotest (process complaint with the variable client and the amount array amounts), also loaded by ChangeDataInActivityTest and ArchiveWebJobsTest. */
    public static final String XPDL = String.join("\n",
            "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"rodotest\" Name=\"Rodo test\">",
            " <WorkflowProcesses><WorkflowProcess Id=\"complaint\" Name=\"Complaint\">",
            "  <DataFields>",
            "   <DataField Id=\"client\"><DataType><BasicType Type=\"STRING\"/></DataType><InitialValue>\"Jan Kowalski, Krakow\"</InitialValue></DataField>",
            "   <DataField Id=\"amounts\"><DataType><BasicType Type=\"STRING\"/></DataType><InitialValue>\"10;100;5\"</InitialValue>",
            "    <ExtendedAttributes><ExtendedAttribute Name=\"SUBTYPE\" Value=\"AMOUNT\"/><ExtendedAttribute Name=\"ARRAY\" Value=\"TRUE\"/></ExtendedAttributes></DataField>",
            "  </DataFields>",
            "  <Activities>",
            "   <Activity Id=\"handle\" Name=\"Handle\"><Implementation><No/></Implementation><Performer>clerk</Performer></Activity>",
            "  </Activities>",
            " </WorkflowProcess></WorkflowProcesses>",
            "</Package>");

    @TempDir
    static Path home;

    /**
     * Passed to the task as its single invocation argument.
     */
    private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger("change-data-in-process-test");

    /**
     * Built in engine() over the same data source that the engine, the upgrader and Hibernate are
     * given, so plain SQL sees the rows the task changes.
     */
    private static JdbcTemplate jdbc;

    /**
     * The order matters: settings file and home property first, then the database config read from
     * them, then the data source, schema upgrade, Hibernate, and last Shark with the package.
     */
    @BeforeAll
    static void engine() throws Exception {
        // Writes db.properties.init under system/config with the local pwfl connection settings,
        // which Config.read turns into the DatabaseConfig below.
        Path config = Files.createDirectories(home.resolve("system/config"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        // A JVM-wide property, removed again in clear().
        System.setProperty(HomeDirectory.HOME_DIRECTORY, home.toString());
        ExperimentalConfiguration.initialize();
        MockServletContext servletContext = new MockServletContext();
        GlobalParams.setServletContext(servletContext);
        DatabaseConfig db = Config.read(HomeDirectory.resolve(servletContext).getHomeDirectory()).getDatabaseProperties().getDatabaseConfig();
        // Engine defaults from the classpath; the same Properties object is given to
        // SharkDatabaseProperties and the upgrader, and gets the repository settings before
        // Shark.configure.
        Properties sharkConf = PropertiesLoaderUtils.loadAllProperties("config-defaults/PlusWorkflow.conf");
        SharkDatabaseProperties.init(sharkConf, db);
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(db.connection().getConnectionUrl());
        dataSource.setUser(db.connection().getUsername());
        dataSource.setPassword(db.connection().getPassword());
        // Both factories are bound to this one data source.
        DataSourceFactory.bindDataSource(dataSource);
        XpdlDataSourceFactory.bindDataSource(dataSource);
        jdbc = new JdbcTemplate(dataSource);
        // The upgrader gets the Shark configuration before upgrade() runs.
        SystemUpgrader.setSharkConf(sharkConf);
        new SystemUpgrader().upgrade();

        // The session factory is registered in HibernateUtil, which RodoContext later exposes as a
        // Spring bean.
        LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
        builder.setProperty("hibernate.dialect", PostgreSQL82Dialect.class.getName());
        HibernateUtil.init(builder.buildSessionFactory(), new PostgreSQL82Dialect(), DatabaseVendor.PostgreSQL, builder);

        Path xpdlDir = Files.createDirectories(home.resolve("repository"));
        // Both settings must be in place before Shark.configure reads the properties.
        sharkConf.setProperty("EXTERNAL_PACKAGES_REPOSITORY", xpdlDir.toString());
        sharkConf.setProperty("XMLInterfaceClassName", "com.valdador.pwfl.xpdl.LocalXmlInterface");
        Shark.configure(sharkConf);
        // Must follow Shark.configure, since loadPackage works through Shark.getInstance().
        loadPackage(xpdlDir);
    }

    /**
     * Writes the package rodotest to the engine's repository and opens it (updates it when it is open already), then
     * does what the program does after a package is loaded: the process index tables (pm_idx_<process>).
     */
    public static void loadPackage(Path repository) throws Exception {
        // The file is overwritten each call, so an update always reads the current XPDL text.
        Files.writeString(repository.resolve("rodotest.xpdl"), XPDL);
        PackageAdministration packages = Shark.getInstance().getAdminInterface().getPackageAdministration();
        // Opening a package that the engine already has open would not reread the file, so the
        // open case goes through updatePackage instead.
        if (packages.isPackageOpened("rodotest")) {
            packages.updatePackage("rodotest", "rodotest.xpdl");
        } else {
            packages.openPackage("rodotest.xpdl");
        }
        // Runs after either branch, so the index tables exist for every caller.
        XpdlTools.updateDataBaseAfterSharkPackageUpdate("rodotest");
    }

    /**
     * Only the home property is cleared; the configured engine, the bound data sources and
     * HibernateUtil stay as they are.
     */
    @AfterAll
    static void clear() {
        System.clearProperty(HomeDirectory.HOME_DIRECTORY);
    }

    @Test
    void replacesTheValueInTheProcessItsActivitiesAndTheProcessIndex() throws Exception {
        String processId = startProcess();
        // The index row starts with the same client and amounts values as the XPDL initial values,
        // matching the process rows.
        jdbc.update("INSERT INTO pm_idx_complaint (processid, client, amounts) VALUES (?, ?, ?)", processId, "Jan Kowalski, Krakow", "10;100;5");

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RodoContext.class)) {
            ScheduledTask<?> task = task(context);
            // The find text is only the name part of the client value, so each place should end up
            // with the name swapped for Anonim and ", Krakow" kept.
            task.invokeWithResult(parameters(task, processId, "client", "Jan Kowalski", "Anonim"), new Object[] {LOG});

            assertEquals("Anonim, Krakow", jdbc.queryForObject("SELECT d.variablevaluevchar FROM processdata d JOIN processes p "
                    + "ON p.objectid = d.process WHERE p.id = ? AND d.variabledefinitionid = 'client'", String.class, processId));
            // queryForList checks every activity's copy at once; the package defines one activity,
            // so exactly one row is expected.
            assertEquals(List.of("Anonim, Krakow"), jdbc.queryForList("SELECT d.variablevaluevchar FROM activitydata d JOIN activities a "
                    + "ON a.objectid = d.activity WHERE a.processid = ? AND d.variabledefinitionid = 'client'", String.class, processId));
            assertEquals("Anonim, Krakow", jdbc.queryForObject("SELECT client FROM pm_idx_complaint WHERE processid = ?", String.class, processId));

            // an amount array changes only in the rows equal to the value, in the process and in its index alike
            task.invokeWithResult(parameters(task, processId, "amounts", "10", "20"), new Object[] {LOG});
            assertEquals("20;100;5", jdbc.queryForObject("SELECT d.variablevaluevchar FROM processdata d JOIN processes p "
                    + "ON p.objectid = d.process WHERE p.id = ? AND d.variabledefinitionid = 'amounts'", String.class, processId));
            assertEquals("20;100;5", jdbc.queryForObject("SELECT amounts FROM pm_idx_complaint WHERE processid = ?", String.class, processId));

            // The exception is wrapped by the invocation, so its deepest cause carries the message
            // that names the missing process id.
            Exception unknownProcess = assertThrows(Exception.class,
                    () -> task.invokeWithResult(parameters(task, "nosuchprocess", "client", "x", "y"), new Object[] {LOG}));
            assertEquals("Not found process with id nosuchprocess", rootMessage(unknownProcess));

            // the database is shared with the running program: the process goes again
            ExecutionAdministration engine = SharkUtils.getExecutionAdministration();
            engine.getProcess(processId).abort();
            engine.deleteClosedProcess(processId);
            // The engine calls above do not remove the row this test inserted, so it is deleted by
            // hand.
            jdbc.update("DELETE FROM pm_idx_complaint WHERE processid = ?", processId);
        }
    }

    /**
     * Creates and starts a complaint process in one Shark transaction, commits it so plain SQL
     * sees the rows, and returns the process key; the finally block releases the transaction
     * whether or not the commit ran.
     */
    private static String startProcess() throws Exception {
        SharkTransaction st = Shark.getInstance().createTransaction();
        try {
            WfProcess process = SharkUtils.createSharkConnection("anna").createProcess(st, "rodotest", "complaint");
            process.start(st);
            String processId = process.key(st);
            st.commit();
            return processId;
        } finally {
            SharkFunctions.ClearSharkTransaction(st);
        }
    }

    /**
     * Builds the task definitions for ChangeDataInProcess and takes the first. NoMessages goes
     * into the private translators field by reflection so no translation setup is needed. The
     * instance factory lets the context create and autowire each class the definition asks for.
     */
    private static ScheduledTask<?> task(AnnotationConfigApplicationContext context) {
        BuilderScheduledTaskDefinitionStyle style = new BuilderScheduledTaskDefinitionStyle();
        ReflectionTestUtils.setField(style, "translators", new NoMessages());
        return (ScheduledTask<?>) style.create(ChangeDataInProcess.class, new com.valdador.pwfl.component.support.InstanceFactory() {
            public <T> T createInstance(Class<T> clazz) {
                return context.getAutowireCapableBeanFactory().createBean(clazz);
            }
        }).get(0);
    }

    /**
     * Binds the four values to the task's declared parameters by name, so one task instance serves
     * both the client and the amounts runs.
     */
    private static Parameters parameters(ScheduledTask<?> task, String processId, String variableId, String find, String replace) {
        return new Parameters(List.of(Argument.wrap(processId, task.getParameter("processid")),
                Argument.wrap(variableId, task.getParameter("variableid")),
                Argument.wrap(find, task.getParameter("valuetofind")),
                Argument.wrap(replace, task.getParameter("valuetoreplace"))));
    }

    /**
     * Follows getCause to the deepest exception and returns its message. The loop stops at a null
     * cause or at an exception that reports itself as its cause. For a wrapper whose cause carries
     * "Not found process with id nosuchprocess", that inner message is returned.
     */
    private static String rootMessage(Throwable e) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause.getMessage();
    }

    /**
     * Answers every translator lookup with EmptyTranslator.INSTANCE and every collection lookup
     * with an empty one; registering a translator throws.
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

    @Configuration
    @EnableTransactionManagement
    @Import({SpringContext.class, DataUpdateService.class, WorkflowMetaFinder.class, ArrayDataUpdateService.class,
            WorkflowDataColumnResolver.class, PmIdxSynchronizationAdapterImpl.class, VariableTypeResolverImpl.class})
    static class RodoContext {

        @Bean
        SessionFactory sessionFactory() {
            // The factory built in engine(); Spring does not create a second one.
            return HibernateUtil.getSessionFactory();
        }

        // Registered under the name held by
        // TransactionManagerFactory.HIBERNATE_TRANSACTION_MANAGER rather than the method name.
        @Bean(name = TransactionManagerFactory.HIBERNATE_TRANSACTION_MANAGER)
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            return new HibernateTransactionManager(sessionFactory);
        }
    }
}

/*
 * Runs CreateProcessTask end to end against a live PostgreSQL database. A one-time setup points
 * the home directory at a temporary folder, binds one data source everywhere and upgrades the
 * schema. It then initialises Hibernate and the Shark engine and opens an XPDL package written
 * into a temporary repository. The test method builds the task through
 * BuilderScheduledTaskDefinitionStyle, with each instance created by a Spring context, and invokes
 * it with JSON variables. It then checks the created process by querying the engine tables with
 * the static JdbcTemplate. That field and the engine configured in engine() are shared state the
 * test depends on, so engine() must have run first.
 */
package com.valdador.pwfl.workflow.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.database.hibernate.DatabaseVendor;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.administration.scheduledtask.BuilderScheduledTaskDefinitionStyle;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.component.Argument;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.config.Config;
import com.valdador.pwfl.config.database.DatabaseConfig;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.NativeSqlUtils;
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
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.system.SystemPropertiesBeanImpl;
import com.valdador.pwfl.persistence.support.hibernate.SpringSessionFactory;
import com.valdador.pwfl.shark.SharkHelper;
import com.valdador.pwfl.transaction.SharkTransactionManagerImpl;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapperHelperImpl;
import com.valdador.pwfl.workflow.process.internal.ProcessBuilderImpl;
import com.valdador.pwfl.workflow.process.internal.ProcessServiceImpl;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;
import com.valdador.pwfl.workflow.variable.VariableFactoryImpl;
import com.valdador.pwfl.workflow.variable.VariableTypeResolverImpl;

import java.lang.reflect.Proxy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.hibernate.dialect.PostgreSQL82Dialect;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.beans.factory.ObjectProvider;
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
 * The scheduled task CreateProcessTask as the scheduled task registry builds and runs it: a process
 * of the loaded package is created and started as the scheduler user of the engine settings
 * (SchedulerToolAgent.sharkUsername of config-defaults/PlusWorkflow.conf) with the variables given
 * as JSON, through the program's ProcessBuilderImpl.
 */
class CreateProcessTaskTest {

    /**
     * A package with one process. Its two data fields, a string and an integer, receive the JSON
     * variables, and its single manual activity is what the test expects in the activities table
     * once the process is started. The package and process ids are also the values passed as
     * packageId and processDefId, and they are what the LIKE pattern on process ids matches.
     */
    private static final String XPDL = String.join("\n",
            "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"autotest\" Name=\"Auto test\">",
            " <WorkflowProcesses><WorkflowProcess Id=\"autoorder\" Name=\"Order\">",
            "  <DataFields>",
            "   <DataField Id=\"customer\"><DataType><BasicType Type=\"STRING\"/></DataType></DataField>",
            "   <DataField Id=\"quantity\"><DataType><BasicType Type=\"INTEGER\"/></DataType></DataField>",
            "  </DataFields>",
            "  <Activities>",
            "   <Activity Id=\"confirm\" Name=\"Confirm\"><Implementation><No/></Implementation><Performer>clerk</Performer></Activity>",
            "  </Activities>",
            " </WorkflowProcess></WorkflowProcesses>",
            "</Package>");

    @TempDir
    static Path home;

    /**
     * Passed as the only extra argument of every invokeWithResult call.
     */
    private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger("create-process-task-test");

    /**
     * Assigned in engine() over the same data source the engine uses, so the assertions read
     * exactly what the engine committed.
     */
    private static JdbcTemplate jdbc;

    /**
     * The order of steps matters: the home directory property must be set before Config reads it,
     * the data sources must be bound before SystemUpgrader and Shark use them, and the package can
     * only be opened after Shark.configure.
     */
    @BeforeAll
    static void engine() throws Exception {
        // Config reads db.properties.init from system/config under the home directory; its four
        // connection entries give the data source its host, database name, user and password.
        Path config = Files.createDirectories(home.resolve("system/config"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        // Set before HomeDirectory.resolve below and cleared again in clear(), so later test
        // classes do not inherit it.
        System.setProperty(HomeDirectory.HOME_DIRECTORY, home.toString());
        ExperimentalConfiguration.initialize();
        MockServletContext servletContext = new MockServletContext();
        GlobalParams.setServletContext(servletContext);
        DatabaseConfig db = Config.read(HomeDirectory.resolve(servletContext).getHomeDirectory()).getDatabaseProperties().getDatabaseConfig();
        Properties sharkConf = PropertiesLoaderUtils.loadAllProperties("config-defaults/PlusWorkflow.conf");
        // Fills the engine properties with the connection read from the home directory, so Shark
        // works on the same database as the data source bound below.
        SharkDatabaseProperties.init(sharkConf, db);
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(db.connection().getConnectionUrl());
        dataSource.setUser(db.connection().getUsername());
        dataSource.setPassword(db.connection().getPassword());
        // Both factories get the same instance, so the engine, the XPDL store and the JdbcTemplate
        // all see one database.
        DataSourceFactory.bindDataSource(dataSource);
        XpdlDataSourceFactory.bindDataSource(dataSource);
        jdbc = new JdbcTemplate(dataSource);
        SystemUpgrader.setSharkConf(sharkConf);
        // Brings the schema up to date before anything touches the engine tables; it relies on the
        // engine settings handed over on the line above.
        new SystemUpgrader().upgrade();

        // Built on the same data source; the builder itself is handed to HibernateUtil together
        // with the factory it produces.
        LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
        builder.setProperty("hibernate.dialect", PostgreSQL82Dialect.class.getName());
        // the entities the process builder reads and writes besides the engine tables
        builder.addAnnotatedClass(com.talrarex.database.ProcessTypesTable.class);
        // as the program's session factory: HibernateUtil keeps the raw factory with a session per thread
        builder.setProperty("hibernate.current_session_context_class", "thread");
        // HibernateUtil receives the factory, the dialect, the vendor and the builder;
        // NativeSqlUtils below reads the dialect back from it, so this call has to come first.
        HibernateUtil.init(builder.buildSessionFactory(), new PostgreSQL82Dialect(), DatabaseVendor.PostgreSQL, builder);
        // as PlusWorkflow.configure at the start: the native SQL of the engine's plug-ins reads this dialect
        NativeSqlUtils.setDialect(HibernateUtil.getDialect());

        Path xpdlDir = Files.createDirectories(home.resolve("repository"));
        Files.writeString(xpdlDir.resolve("autotest.xpdl"), XPDL);
        // Points the engine's package repository at the temporary folder, so the relative name
        // autotest.xpdl used below resolves to the file just written.
        sharkConf.setProperty("EXTERNAL_PACKAGES_REPOSITORY", xpdlDir.toString());
        sharkConf.setProperty("XMLInterfaceClassName", "com.valdador.pwfl.xpdl.LocalXmlInterface");
        // Configured with the changed properties, so the repository and XML interface settings
        // take effect; the package administration is only fetched after this.
        Shark.configure(sharkConf);
        PackageAdministration packages = Shark.getInstance().getAdminInterface().getPackageAdministration();
        // When the engine already has the package open, it is updated from the new file instead of
        // being opened a second time, which keeps the setup repeatable.
        if (packages.isPackageOpened("autotest")) {
            packages.updatePackage("autotest", "autotest.xpdl");
        } else {
            packages.openPackage("autotest.xpdl");
        }
        // what the program does after a package is loaded: the process index tables (pm_idx_<process>); the process
        // id is this test's own, since other tests' "order" processes keep their pm_idx_order in the shared database
        XpdlTools.updateDataBaseAfterSharkPackageUpdate("autotest");
    }

    /**
     * Only the home directory property is reset; the engine, Hibernate and the bound data sources
     * stay configured for the rest of the JVM.
     */
    @AfterAll
    static void clear() {
        System.clearProperty(HomeDirectory.HOME_DIRECTORY);
    }

    @Test
    void createsAndStartsTheProcessWithTheGivenVariables() throws Exception {
        // The context supplies the beans the task is built from; the try-with-resources closes it
        // at the end.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ProcessContext.class)) {
            ScheduledTask<?> task = task(context);
            // the database is shared with earlier runs: this run's process is the one with this customer
            String customer = "ACME " + System.nanoTime();
            // Uses the JSON method with a string customer and a quantity of type long whose value
            // is the text 12; the assertions below expect it stored as the number 12 in the long
            // column.
            task.invokeWithResult(parameters(task, "JSON",
                    "[{\"name\":\"customer\",\"value\":\"" + customer + "\",\"type\":\"string\"},{\"name\":\"quantity\",\"value\":\"12\",\"type\":\"long\"}]"),
                    new Object[] {LOG});

            // This run's process id ends with the package and process ids joined by underscores,
            // and its customer variable holds the unique name built above; queryForObject fails
            // unless exactly one row matches.
            String processId = jdbc.queryForObject("SELECT p.id FROM processes p JOIN processdata d ON d.process = p.objectid "
                    + "WHERE p.id LIKE '%_autotest_autoorder' AND d.variabledefinitionid = 'customer' AND d.variablevaluevchar = ?", String.class, customer);
            assertEquals("admin", jdbc.queryForObject("SELECT resourcerequesterid FROM processes WHERE id = ?", String.class, processId));
            // The process must have been started, not just created, so its state key is
            // open.running.
            assertEquals("open.running", jdbc.queryForObject("SELECT s.keyvalue FROM processes p JOIN processstates s ON s.objectid = p.state "
                    + "WHERE p.id = ?", String.class, processId));
            // The quantity lands in the long column, so the text value was converted according to
            // the type given in the JSON.
            assertEquals(12L, jdbc.queryForObject("SELECT d.variablevaluelong FROM processdata d JOIN processes p ON p.objectid = d.process "
                    + "WHERE p.id = ? AND d.variabledefinitionid = 'quantity'", Long.class, processId));
            // Exactly one activity exists for the process, the manual confirm step of the package.
            assertEquals(List.of("confirm"), jdbc.queryForList("SELECT activitydefinitionid FROM activities WHERE processid = ?", String.class, processId));

            // A type name the task does not accept fails the whole invocation; the message is
            // checked on the innermost cause because the exception reaching the test wraps it.
            Exception wrongType = assertThrows(Exception.class, () -> task.invokeWithResult(parameters(task, "JSON",
                    "[{\"name\":\"customer\",\"value\":\"ACME\",\"type\":\"text\"}]"), new Object[] {LOG}));
            assertEquals("Wrong type of variable: text", rootMessage(wrongType));

            // the database is shared with the running program: the process goes again
            ExecutionAdministration engine = SharkUtils.getExecutionAdministration();
            // Aborted first so the process is closed when deleteClosedProcess removes it; its row
            // in the index table filled by updateDataBaseAfterSharkPackageUpdate is deleted
            // separately with plain SQL.
            engine.getProcess(processId).abort();
            engine.deleteClosedProcess(processId);
            jdbc.update("DELETE FROM pm_idx_autoorder WHERE processid = ?", processId);
        }
    }

    /**
     * Builds the task the way the scheduled task registry does: the definition style turns the
     * CreateProcessTask class into task definitions and the first one is used. Each instance the
     * style needs is created and autowired by the given context, so the task's dependencies come
     * from ProcessContext.
     */
    private static ScheduledTask<?> task(AnnotationConfigApplicationContext context) {
        BuilderScheduledTaskDefinitionStyle style = new BuilderScheduledTaskDefinitionStyle();
        // Replaces the style's translators field with a registry that answers every lookup with an
        // empty translator, so building the task needs no message bundles.
        ReflectionTestUtils.setField(style, "translators", new NoMessages());
        return (ScheduledTask<?>) style.create(CreateProcessTask.class, new com.valdador.pwfl.component.support.InstanceFactory() {
            public <T> T createInstance(Class<T> clazz) {
                return context.getAutowireCapableBeanFactory().createBean(clazz);
            }
        }).get(0);
    }

    /**
     * Wraps each value with the task's parameter of the same name, in the order packageId,
     * processDefId, variablesMethod, variables; the package and process ids are fixed to the test
     * package, and only the method and the variables JSON vary.
     */
    private static Parameters parameters(ScheduledTask<?> task, String method, String variables) {
        return new Parameters(List.of(Argument.wrap("autotest", task.getParameter("packageId")),
                Argument.wrap("autoorder", task.getParameter("processDefId")),
                Argument.wrap(method, task.getParameter("variablesMethod")),
                Argument.wrap(variables, task.getParameter("variables"))));
    }

    /**
     * Follows getCause down to the innermost throwable, returning the message of e itself when it
     * has no cause; the self-reference check stops the loop on an exception that names itself as
     * its cause.
     */
    private static String rootMessage(Throwable e) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause.getMessage();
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
     * The program's process builder with its collaborators; the process service hands createProcess
     * to the program's ProcessServiceImpl over that builder (its other members are not used here).
     */
    @Configuration
    @EnableTransactionManagement
    @Import({SpringContext.class, TransactionWrapper.class, TransactionWrapperHelperImpl.class, ProcessBuilderImpl.class,
            VariableFactoryImpl.class, VariableTypeResolverImpl.class, SystemPropertiesBeanImpl.class, SharkHelper.class})
    static class ProcessContext {

        // Registered under the SHARK_TRANSACTION_MANAGER name of TransactionManagerFactory, so
        // lookups by that name find this instance.
        @Bean(name = TransactionManagerFactory.SHARK_TRANSACTION_MANAGER)
        SharkTransactionManagerImpl sharkTransactionManager() {
            return new SharkTransactionManagerImpl();
        }

        // Registered under the HIBERNATE_TRANSACTION_MANAGER name; @EnableTransactionManagement on
        // the context lets transactional methods of the imported beans run with a transaction
        // manager bean.
        @Bean(name = TransactionManagerFactory.HIBERNATE_TRANSACTION_MANAGER)
        HibernateTransactionManager transactionManager() {
            // Spring's transactions go through the proxy of the raw factory, as in the program
            return new HibernateTransactionManager(SpringSessionFactory.proxy(HibernateUtil.getSessionFactory()));
        }

        /** No system parameter stored in the database: the settings come from the engine configuration or defaults. */
        @Bean
        SystemParameterService systemParameterService() {
            // A JDK proxy stands in for the interface. getParameterFromCache answers null for
            // every parameter, and Object methods get identity semantics. Any other call throws
            // UnsupportedOperationException naming the method, so an unexpected use fails the test
            // visibly.
            return (SystemParameterService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SystemParameterService.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("getParameterFromCache")) {
                            return null;
                        }
                        if (method.getDeclaringClass() == Object.class) {
                            // A proxy routes only equals, hashCode and toString from Object to the
                            // handler: equals compares by identity, hashCode uses the identity
                            // hash, and toString returns a fixed label.
                            return method.getName().equals("equals") ? proxy == args[0]
                                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "system parameters of the test";
                        }
                        throw new UnsupportedOperationException(method.getName());
                    });
        }

        @Bean
        ProcessService processService(ObjectProvider<ProcessBuilder> builder) {
            // createProcess is forwarded to a new ProcessServiceImpl whose pb field receives the
            // ProcessBuilder from the provider. The provider resolves the builder only when the
            // call arrives, after the context has been refreshed. A fresh service is built for
            // every call, so nothing is kept between calls.
            return (ProcessService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ProcessService.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("createProcess")) {
                            ProcessServiceImpl service = new ProcessServiceImpl();
                            ReflectionTestUtils.setField(service, "pb", builder.getObject());
                            return service.createProcess((ProcessBuilderDefinition) args[0]);
                        }
                        if (method.getDeclaringClass() == Object.class) {
                            return method.getName().equals("equals") ? proxy == args[0]
                                    : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "process service of the test";
                        }
                        throw new UnsupportedOperationException(method.getName());
                    });
        }
    }
}

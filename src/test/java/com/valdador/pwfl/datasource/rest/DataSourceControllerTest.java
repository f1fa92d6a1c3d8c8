/*
 * Drives the data source REST controller through MockMvc over the real services, a Hibernate
 * session factory on a local PostgreSQL database and the workflow component registry. A greeting
 * data source type is registered once per context from an annotated class. Its declarations are
 * created from JSON forms, then listed by query, read back and run as temporary data sources whose
 * rows come from the names passed on read. The tests also check that a cached temporary source
 * pages over all its rows, and the messages for an unknown type, a repeated id and a slash in an
 * id. Before each test, the rows its ids could have left are deleted.
 */
package com.valdador.pwfl.datasource.rest;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.guava.GuavaCacheFactory;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.RegistrationSummary;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.function.FunctionFactory;
import com.valdador.pwfl.core.function.FunctionListener;
import com.valdador.pwfl.core.function.FunctionRegistryImpl;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.datasource.AbstractDataSourceInstance;
import com.valdador.pwfl.datasource.BuilderDataSourceDefinitionStyle;
import com.valdador.pwfl.datasource.DataSourceCategoryServiceImpl;
import com.valdador.pwfl.datasource.DataSourceDefinitionBuilder;
import com.valdador.pwfl.datasource.DataSourceEvaluatorImpl;
import com.valdador.pwfl.datasource.DataSourceOperation;
import com.valdador.pwfl.datasource.DataSourceParameter;
import com.valdador.pwfl.datasource.DataSourceServiceImpl;
import com.valdador.pwfl.datasource.TemporaryDataSourceExecutor;
import com.valdador.pwfl.datasource.annotation.DataSource;
import com.valdador.pwfl.datasource.dao.DataSourceCategory;
import com.valdador.pwfl.datasource.dao.DataSourceCategoryDaoImpl;
import com.valdador.pwfl.datasource.dao.DataSourceDaoImpl;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.datasource.declaration.DataSourceReader;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.translation.EmptyTranslator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorRegistration;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.util.QueryExecutorImpl;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.WorkflowComponentFactory;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistryImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * The data source administration (/datasources) over the real services, the component registry and
 * the declarations stored in PostgreSQL (localhost, db pwfl, tables of upgrade script 0210): a
 * registered data source type gets declarations, which are listed, evaluated and previewed with
 * rows computed from their parameters.
 */
@SpringJUnitWebConfig(DataSourceControllerTest.Config.class)
class DataSourceControllerTest {

    /**
     * The web context holds the controller, its services and DAOs, the component and function
     * registries and the beans below; transaction management is enabled so the services'
     * transactional methods run in Hibernate transactions.
     */
    @Configuration
    @EnableWebMvc
    @EnableTransactionManagement
    @Import({SpringContext.class, DataSourceController.class, DataSourceServiceImpl.class, DataSourceDaoImpl.class,
            DataSourceCategoryServiceImpl.class, DataSourceCategoryDaoImpl.class, DataSourceEvaluatorImpl.class,
            TemporaryDataSourceExecutor.class, DataSourceReader.class, WorkflowComponentRegistryImpl.class,
            WorkflowComponentFactory.class, BuilderDataSourceDefinitionStyle.class, FunctionRegistryImpl.class,
            FunctionFactory.class, MessageHelperBean.class, QueryExecutorImpl.class})
    static class Config {

        @Bean
        javax.sql.DataSource dataSource() {
            // Fixed connection settings for a local server, which must be running and reachable
            // for the context to start.
            PGSimpleDataSource dataSource = new PGSimpleDataSource();
            dataSource.setUrl("jdbc:postgresql://localhost:5432/pwfl");
            dataSource.setUser("pwfl");
            dataSource.setPassword("pwfl");
            return dataSource;
        }

        @Bean
        SessionFactory sessionFactory(javax.sql.DataSource dataSource) throws Exception {
            try (java.sql.Connection connection = dataSource.getConnection()) {
                // The upgrade script runs before Hibernate is built so the two declaration tables
                // exist when the entities are mapped; it runs each time this context starts, so it
                // has to succeed on a database that already has them.
                ScriptUtils.executeSqlScript(connection, new ClassPathResource("upgrade/postgres/0210_datasource.sql"));
            }
            LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
            // Only the declaration and category entities are mapped.
            builder.addAnnotatedClasses(DataSourceDeclaration.class, DataSourceCategory.class);
            Properties properties = new Properties();
            properties.put("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
            builder.addProperties(properties);
            return builder.buildSessionFactory();
        }

        // Named with the constant under which the Hibernate transaction manager is looked up.
        @Bean(name = TransactionManagerFactory.HIBERNATE_TRANSACTION_MANAGER)
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            return new HibernateTransactionManager(sessionFactory);
        }

        @Bean
        MessageSource messageSource() {
            StaticMessageSource messageSource = new StaticMessageSource();
            // With the code used as the default message, errors come back as their keys, which is
            // why the tests compare messages with keys such as datasources-type-notexists.
            messageSource.setUseCodeAsDefaultMessage(true);
            return messageSource;
        }

        @Bean
        CacheFactory cacheFactory() {
            return new GuavaCacheFactory();
        }

        @Bean
        FunctionListener functionListener() {
            return FunctionListener.NO_OP;
        }

        /** Test components have no message bundle: every name stays its key. */
        @Bean
        TranslatorRegistry translatorRegistry() {
            return new TranslatorRegistry() {
                // Registering translators is not part of these tests and fails if attempted.
                public TranslatorRegistration register(String name, Translator translator, TranslatorScope scope) {
                    throw new UnsupportedOperationException();
                }

                public Translator get(String name) {
                    return EmptyTranslator.INSTANCE;
                }

                public Translator get(String name, TranslatorScope scope) {
                    return EmptyTranslator.INSTANCE;
                }

                // No translator is known by name, so the listing methods return empty collections.
                public List<Translator> getAll(TranslatorScope scope) {
                    return Collections.emptyList();
                }

                public Map<String, Translator> getAllByName(TranslatorScope scope) {
                    return Collections.emptyMap();
                }

                public Translator forClass(Class<?> clazz) {
                    return EmptyTranslator.INSTANCE;
                }
            };
        }
    }

    /**
     * A data source type: one row per name given in "names" (separated by ','), greeting it with the
     * declared prefix.
     */
    @DataSource
    public static class GreetingDataSource {

        /**
         * The registry reads the type's id, name, description, its single READ operation and its
         * one parameter, prefix, from this method; test-greeting is the type id the forms below
         * use.
         */
        @Define
        public void define(DataSourceDefinitionBuilder builder) {
            builder.id("test-greeting").name("Greeting").description("Greets the given names")
                    .operations(DataSourceOperation.READ)
                    .parameter().id("prefix").name("Prefix").type(Types.STRING).create();
        }

        public AbstractDataSourceInstance datasource(@Param("prefix") String prefix) {
            return new AbstractDataSourceInstance() {
                @Override
                public CountedResult<Map<String, Object>> execute(Map<String, String> parameters, Pagination pagination) {
                    // With no parameters or no names entry, the source greets World alone; for
                    // names=Ann,Bob and prefix Czesc it yields two rows: Ann with Czesc Ann, then
                    // Bob with Czesc Bob.
                    String names = parameters != null && parameters.get("names") != null ? parameters.get("names") : "World";
                    List<Map<String, Object>> rows = new ArrayList<>();
                    // Each piece is trimmed before it is used for both the name and the greeting.
                    for (String name : names.split(",")) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("name", name.trim());
                        row.put("greeting", prefix + " " + name.trim());
                        rows.add(row);
                    }
                    // The total is the row count, and the pagination argument is not used here, so
                    // the sorting and paging the tests see happen outside this method.
                    return new CountedResult<>(rows.size(), rows);
                }

                @Override
                public Set<DataSourceParameter> getInputParameters() {
                    // names is the only input parameter, the one the read request supplies.
                    return Collections.singleton(new DataSourceParameter("names", "Names", "string"));
                }

                @Override
                public Set<DataSourceParameter> getOutputParameters() {
                    // A LinkedHashSet keeps name before greeting when the set is iterated.
                    return new LinkedHashSet<>(Arrays.asList(new DataSourceParameter("name", "Name", "string"),
                            new DataSourceParameter("greeting", "Greeting", "string")));
                }
            };
        }
    }

    private MockMvc mockMvc;

    @BeforeEach
    void setUp(WebApplicationContext context) {
        // MockMvc is rebuilt for each test from the shared web context.
        mockMvc = MockMvcBuilders.webAppContextSetup(context).build();
        WorkflowComponentRegistry registry = context.getBean(WorkflowComponentRegistry.class);
        // The context, and so the registry, is shared between tests, so the type is registered
        // only when it is not there yet.
        if (registry.getDataSource("test-greeting") == null) {
            // The component source yields just the test class, and instances are made through its
            // no-argument constructor.
            RegistrationSummary summary = registry.registerComponents(() -> Collections.singleton(GreetingDataSource.class),
                    new com.valdador.pwfl.component.support.InstanceFactory() {
                        public <T> T createInstance(Class<T> clazz) {
                            return org.springframework.beans.BeanUtils.instantiateClass(clazz);
                        }
                    }, new ComponentSource("test", "Test"));
            // Exactly one component, the greeting type, must be registered.
            assertEquals(1, summary.getRegisteredComponents().size());
        }
        // Rows left by earlier tests or runs are removed, by type and by the test- id prefix, so
        // the repeated-id check and the total of 2 start without them.
        new JdbcTemplate(context.getBean(javax.sql.DataSource.class))
                .update("delete from pm_datasource_declaration where type = 'test-greeting' or id like 'test-%'");
    }

    @Test
    void declarationsOfARegisteredTypeAreStoredListedAndPreviewed() throws Exception {
        // Two declarations whose ids share the test- prefix, so the query below finds exactly
        // these two.
        create("test-en", "Hello").andExpect(jsonPath("$.success").value(true));
        create("test-pl", "Czesc").andExpect(jsonPath("$.success").value(true));

        mockMvc.perform(get("/datasources").param("query", "test-").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.data[*].id", containsInAnyOrder("test-en", "test-pl")));

        // A single declaration's view includes its type and the output parameters of the instance
        // built from it.
        mockMvc.perform(get("/datasources/test-pl").accept(MediaType.APPLICATION_JSON))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.declaration.type").value("test-greeting"))
                .andExpect(jsonPath("$.outputParameters[*].id", containsInAnyOrder("name", "greeting")));

        // A temporary source is created from a form; the uuid in the response addresses the read
        // and data calls that follow.
        String created = mockMvc.perform(post("/datasources/temporary/create").param("form", form("test-tmp", "Czesc")).accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.success").value(true))
                .andReturn().getResponse().getContentAsString();
        String uuid = JsonPath.read(created, "$.entity.uuid");
        // read sends the input parameters as a form body, so names=Ann,Bob reaches execute as the
        // names entry.
        mockMvc.perform(post("/datasources/temporary/" + uuid + "/read")
                        .contentType(MediaType.APPLICATION_FORM_URLENCODED).content("names=Ann,Bob").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.success").value(true));
        // Sorted by name in descending order, Bob comes before Ann, so data[0] is Czesc Bob.
        mockMvc.perform(get("/datasources/temporary/" + uuid + "/data").param("start", "0").param("limit", "10")
                        .param("property", "name").param("direction", "DESC").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.data[0].greeting").value("Czesc Bob"))
                .andExpect(jsonPath("$.data[1].greeting").value("Czesc Ann"));
    }

    @Test
    void laterPagesOfACachedDataSourceComeFromAllItsRows() throws Exception {
        // allowCache true and a 60 second expiry are inserted into the JSON just before the
        // operation key.
        String created = mockMvc.perform(post("/datasources/temporary/create").param("form", form("test-cached", "Hi")
                        .replace("\"operation\"", "\"allowCache\":true,\"cacheExpirationDelaySec\":60,\"operation\"")).accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.success").value(true))
                .andReturn().getResponse().getContentAsString();
        String uuid = JsonPath.read(created, "$.entity.uuid");
        mockMvc.perform(post("/datasources/temporary/" + uuid + "/read")
                        .contentType(MediaType.APPLICATION_FORM_URLENCODED).content("names=Ann,Bob,Cid").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.success").value(true));
        // one page after another: each is cut from all three rows, not from the page before
        List<String> names = List.of("Ann", "Bob", "Cid");
        // With limit 1 and start 0, 1 and 2, sorted in ascending order, the pages hold Ann, Bob
        // and then Cid, and the total stays 3 each time.
        for (int start = 0; start < names.size(); start++) {
            mockMvc.perform(get("/datasources/temporary/" + uuid + "/data").param("start", String.valueOf(start)).param("limit", "1")
                            .param("property", "name").param("direction", "ASC").accept(MediaType.APPLICATION_JSON))
                    .andExpect(jsonPath("$.success").value(true))
                    .andExpect(jsonPath("$.total").value(3))
                    .andExpect(jsonPath("$.data[0].name").value(names.get(start)));
        }
    }

    @Test
    void unknownTypeDuplicateIdAndForbiddenCharactersAreRejected() throws Exception {
        // Replacing the type id in the form names a type the registry does not have.
        mockMvc.perform(post("/datasources/declaration/create")
                        .param("form", form("test-x", "Hi").replace("test-greeting", "no-such-type")).accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("datasources-type-notexists"));

        create("test-dup", "Hi").andExpect(jsonPath("$.success").value(true));
        // The same id a second time is refused and the first declaration keeps prefix Hi, which
        // the last request checks.
        create("test-dup", "Hi again")
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("Zrodlo_danych_istnieje"));

        // A slash in the id is refused with a message key of its own.
        create("test/slash", "Hi")
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("Uzyto_niedozwolonych_znakow_w_id_zrodla_danych"));
        // Stored parameter values are read back keyed by parameter id.
        mockMvc.perform(get("/datasources/declaration/test-dup").accept(MediaType.APPLICATION_JSON))
                .andExpect(jsonPath("$.parameters.prefix.value").value("Hi"));
    }

    /**
     * Posts a declaration form built by form and returns the result so the caller can add its
     * expectations.
     */
    private org.springframework.test.web.servlet.ResultActions create(String id, String prefix) throws Exception {
        return mockMvc.perform(post("/datasources/declaration/create").param("form", form(id, prefix))
                .accept(MediaType.APPLICATION_JSON));
    }

    /**
     * Builds the form JSON by concatenation without escaping, so id and prefix must not contain
     * quotes or backslashes; the name is Greeting followed by the id, the description is empty and
     * the operation is READ.
     */
    private static String form(String id, String prefix) {
        return "{\"id\":\"" + id + "\",\"type\":\"test-greeting\",\"name\":\"Greeting " + id + "\",\"description\":\"\","
                + "\"operation\":\"READ\",\"parameters\":{\"prefix\":{\"type\":\"string\",\"value\":\"" + prefix + "\"}}}";
    }
}

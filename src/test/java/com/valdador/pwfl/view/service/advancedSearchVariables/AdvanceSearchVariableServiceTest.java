/*
 * Runs AdvanceSearchVariableService over its DAO and Hibernate on a local PostgreSQL database. The
 * sessionFactory bean first runs upgrade script 0930_search_views.sql on its own connection and
 * then builds the factory from the AdvanceSearchVariableTable mapping, so the table exists before
 * Hibernate uses it. The service, its DAO and MessageHelperBean come in through @Import, with
 * transactions from @EnableTransactionManagement and a HibernateTransactionManager. Every row is
 * written under one view id; rows for that view are deleted before each test and after all of
 * them. The second test resolves the refusal message through a message source that reads the
 * system bundles.
 */
package com.valdador.pwfl.view.service.advancedSearchVariables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.SearchMode;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.dao.advanceSearchVariable.AdvanceSearchVariableDaoImpl;

import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The search variables of a view, which the search, view and report screens read (PostgreSQL on
 * localhost, db pwfl, table of upgrade script 0930 through the mapping the session factory loads):
 * a view's search form is its active variables without the extra ones, the process definition
 * comes from its "procDefId" row, and removing a variable that is not there is refused with the
 * system's message.
 */
class AdvanceSearchVariableServiceTest {

    /**
     * The one view all rows belong to. viewid is matched as text, so the deletes pass
     * String.valueOf(VIEW).
     */
    private static final long VIEW = -4242L;

    private static AnnotationConfigApplicationContext context;
    private static AdvanceSearchVariableService variables;
    private static JdbcTemplate jdbc;

    @Configuration
    @EnableTransactionManagement
    @Import({AdvanceSearchVariableServiceImpl.class, AdvanceSearchVariableDaoImpl.class, MessageHelperBean.class})
    static class Config {

        @Bean
        DataSource dataSource() {
            PGSimpleDataSource dataSource = new PGSimpleDataSource();
            dataSource.setUrl("jdbc:postgresql://localhost:5432/pwfl");
            dataSource.setUser("pwfl");
            dataSource.setPassword("pwfl");
            return dataSource;
        }

        @Bean
        SessionFactory sessionFactory(DataSource dataSource) throws Exception {
            // The script runs on a connection that is closed before the factory is built, each
            // time the context starts.
            try (java.sql.Connection connection = dataSource.getConnection()) {
                ScriptUtils.executeSqlScript(connection, new ClassPathResource("upgrade/postgres/0930_search_views.sql"));
            }
            LocalSessionFactoryBuilder builder = new LocalSessionFactoryBuilder(dataSource);
            // Only this one mapping is loaded, so the factory knows no other entity.
            builder.addResource("hibernate/AdvanceSearchVariableTable.hbm.xml");
            Properties properties = new Properties();
            properties.put("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
            builder.addProperties(properties);
            return builder.buildSessionFactory();
        }

        @Bean
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            return new HibernateTransactionManager(sessionFactory);
        }

        /** The system's messages, from the bundles the root message source reads. */
        @Bean
        MessageSource messageSource() {
            ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
            messageSource.setBasenames("classpath:com/talrarex/i18n/messages", "classpath:messages");
            messageSource.setDefaultEncoding("UTF-8");
            // With no fallback to the JVM locale, a pl lookup uses the pl bundle or the base file,
            // whatever language the machine runs in.
            messageSource.setFallbackToSystemLocale(false);
            return messageSource;
        }
    }

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(Config.class);
        variables = context.getBean(AdvanceSearchVariableService.class);
        // A JdbcTemplate on the same data source removes rows outside the service.
        jdbc = new JdbcTemplate(context.getBean(DataSource.class));
    }

    @AfterAll
    static void stop() {
        jdbc.update("delete from pm_advancesearchvariables where viewid = ?", String.valueOf(VIEW));
        context.close();
    }

    @BeforeEach
    void emptyView() {
        // Emptying the view before each test keeps one test's variables out of the other's lists.
        jdbc.update("delete from pm_advancesearchvariables where viewid = ?", String.valueOf(VIEW));
    }

    @Test
    void searchFormOfAViewIsItsActiveVariablesWithoutTheExtraOnes() {
        // amount has a value2, so the helper gives it RANGE mode; status has none, so it gets
        // SINGLE.
        variables.addAdvanceSearchVariableForViewId(variable("amount", "on", "10", "20"), VIEW);
        variables.addAdvanceSearchVariableForViewId(variable("status", "on", "open", null), VIEW);
        // comment is inactive ("off"), so it is left out of the form.
        variables.addAdvanceSearchVariableForViewId(variable("comment", "off", "x", null), VIEW);
        // procDefId is also inactive and not in the form, yet getProcessDefinitionIdForView
        // returns its value.
        variables.addAdvanceSearchVariableForViewId(variable("procDefId", "off", "invoices_1_wp", null), VIEW);
        // Added through the extra-variable method: it is active, yet missing from the form, and is
        // found below under the name extra-deadline.
        variables.addExtraSearchVariableForViewId(variable("deadline", "on", null, null), VIEW);

        List<AdvanceSearchVariableTable> form = variables.getAdvanceSearchVariablesForView(VIEW);
        // Sorted because the order the service returns is not part of the check; only amount and
        // status remain.
        assertEquals(List.of("amount", "status"),
                form.stream().map(AdvanceSearchVariableTable::getName).sorted().collect(Collectors.toList()));
        AdvanceSearchVariableTable amount = form.stream().filter(v -> v.getName().equals("amount")).findFirst().get();
        // The second bound and the RANGE mode are kept through the store and read back unchanged.
        assertEquals("20", amount.getValue2());
        assertEquals(SearchMode.RANGE, amount.getSearchMode());
        assertEquals("invoices_1_wp", variables.getProcessDefinitionIdForView(VIEW));
        assertEquals(1, variables.findAdvanceSearchVariableForView(VIEW, "extra-deadline").stream().count());
    }

    @Test
    void removingAVariableThatIsNotThereIsRefusedWithTheSystemMessage() {
        // The locale is set on the thread for the message lookup and reset in finally, so other
        // tests do not inherit it.
        LocaleContextHolder.setLocale(new Locale("pl"));
        try {
            // No variable was added with id -1. The service throws ServiceException carrying the
            // Polish text from the system bundles.
            ServiceException refused = assertThrows(ServiceException.class, () -> variables.deleteAdvanceSearchVariable(-1L));
            assertEquals("Zmienna widoku nie istnieje", refused.getMessage());
        } finally {
            LocaleContextHolder.resetLocaleContext();
        }
    }

    private static AdvanceVariableForm variable(String name, String active, String value, String value2) {
        // The mode follows value2: RANGE when a second bound is given, SINGLE otherwise. Every
        // variable gets position "1".
        return AdvanceVariableForm.builder().name(name).active(active).value(value).value2(value2)
                .searchMode(value2 != null ? SearchMode.RANGE : SearchMode.SINGLE).position("1").build();
    }
}

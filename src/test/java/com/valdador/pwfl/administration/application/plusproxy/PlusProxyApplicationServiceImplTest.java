/*
 * Runs the Plus Proxy application service against a real PostgreSQL database through a small
 * Spring context. The nested Config imports the service, its DAO and SpringContext. It also
 * supplies the data source, a Hibernate session factory that maps only PlusProxyApplication, a
 * transaction manager and the message beans. The context is built once before all tests and closed
 * after them, and the test takes the service from it and updates an id that has no row.
 */
package com.valdador.pwfl.administration.application.plusproxy;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.SpringContext;

import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The Plus Proxy applications over the program's database (PostgreSQL on localhost, db pwfl, table
 * pm_plus_proxy_app made by the program's upgrade): an update of an id with no stored application is
 * the service's not-found error.
 */
class PlusProxyApplicationServiceImplTest {

    /**
     * Shared by every test in the class: it is set in start and closed in stop.
     */
    private static AnnotationConfigApplicationContext context;

    @Configuration
    @EnableTransactionManagement
    @Import({PlusProxyApplicationServiceImpl.class, PlusProxyApplicationDaoImpl.class, SpringContext.class})
    static class Config {

        @Bean
        DataSource dataSource() {
            PGSimpleDataSource dataSource = new PGSimpleDataSource();
            // Needs a running server on localhost:5432 with a pwfl database and a pwfl user, or
            // the test cannot run.
            dataSource.setUrl("jdbc:postgresql://localhost:5432/pwfl");
            dataSource.setUser("pwfl");
            dataSource.setPassword("pwfl");
            return dataSource;
        }

        @Bean
        SessionFactory sessionFactory(DataSource dataSource) {
            Properties properties = new Properties();
            properties.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
            // Maps only PlusProxyApplication, and no schema-generation property is set, so the
            // table must already exist.
            return new LocalSessionFactoryBuilder(dataSource).addAnnotatedClass(PlusProxyApplication.class)
                    .addProperties(properties).buildSessionFactory();
        }

        @Bean
        HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
            return new HibernateTransactionManager(sessionFactory);
        }

        @Bean
        ResourceBundleMessageSource messageSource() {
            ResourceBundleMessageSource messages = new ResourceBundleMessageSource();
            // Bundles are searched in the order given, and UTF-8 lets the property files hold
            // non-ASCII text.
            messages.setBasenames("com/talrarex/i18n/messages", "messages");
            messages.setDefaultEncoding("UTF-8");
            return messages;
        }

        @Bean
        MessageHelperBean messageHelperBean() {
            return new MessageHelperBean();
        }
    }

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(Config.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void updateOfAnUnknownIdIsNotFound() {
        PlusProxyApplicationService service = context.getBean(PlusProxyApplicationService.class);

        // The id is unknown, so the DTO's contents are never stored; only the exception type is
        // checked.
        assertThrows(PlusProxyApplicationNotFoundException.class,
                () -> service.update("no-such-proxy", new EditPlusProxyApplicationDto("proxy", false, "http://localhost", "key-1")));
    }
}

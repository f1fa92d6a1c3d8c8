/*
 * Starts the program the way the servlet container does, by calling
 * PlusWorkflowListener.contextInitialized on a MockServletContext that serves src/main/webapp and
 * names the Spring configuration. It then builds the MVC child context on the root context the
 * start registered, and sends one request through MockMvc. Before the start, the test saves a
 * TRACE level for a logger in pm_logger_config and checks afterwards that the level is in effect.
 * The nested ProgramClassesOnly and EmptyJndi classes shape the start and are reused by the other
 * start tests.
 */
package com.talrarex.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.valdador.pwfl.config.home.HomeDirectory;

import jakarta.servlet.ServletContextEvent;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The start as Tomcat runs it (web.xml): the listener builds the program on PostgreSQL (localhost, db pwfl), the
 * DispatcherServlet's context answers over it, and contextDestroyed shuts it down.
 */
public class PlusWorkflowListenerTest {

    @TempDir
    Path homeParent;

    @Test
    void listenerStartsTheProgramAndTheControllersAnswer() throws Exception {
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Files.createDirectories(homeParent.resolve("system/data/repository"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        // Read by the start, so it is set before contextInitialized and cleared in finally.
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        // Every JNDI lookup made during the start goes to EmptyJndi.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, EmptyJndi.class.getName());
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        ServletContextEvent event = new ServletContextEvent(servletContext);
        // Added after the event is built, which is harmless because the event only wraps the same
        // context object.
        servletContext.addInitParameter("contextInitializerClasses", ProgramClassesOnly.class.getName());
        PlusWorkflowListener listener = new PlusWorkflowListener();
        // a logger level saved in the database (pm_logger_config) is in effect after the start
        PGSimpleDataSource db = new PGSimpleDataSource();
        // With no port in the URL, the driver's default of 5432 applies.
        db.setUrl("jdbc:postgresql://localhost/pwfl");
        db.setUser("pwfl");
        db.setPassword("pwfl");
        JdbcTemplate jdbc = new JdbcTemplate(db);
        // nanoTime makes the logger name unique, so a row left by an earlier run cannot interfere,
        // and the delete in finally removes only this row.
        String savedLogger = "listener.test.saved" + System.nanoTime();

        // the table as upgrade/postgres/0200_administration.sql makes it, where the database is still empty
        jdbc.execute("CREATE SEQUENCE IF NOT EXISTS pm_logger_id_seq");
        // IF NOT EXISTS lets the same statements run on an empty database and on one the upgrade
        // has already built.
        jdbc.execute("CREATE TABLE IF NOT EXISTS pm_logger_config (id BIGINT PRIMARY KEY, name VARCHAR(255), loggerlevel VARCHAR(255))");
        // Saved before the start, because the start is where saved levels are applied.
        jdbc.update("INSERT INTO pm_logger_config (id, name, loggerlevel) VALUES (nextval('pm_logger_id_seq'), ?, 'TRACE')", savedLogger);
        listener.contextInitialized(event);
        try {
            // The level of this otherwise unused logger shows that the saved row was applied.
            assertEquals(Level.TRACE, LogManager.getLogger(savedLogger).getLevel());
            // The root context the listener registered; getRequired throws if the start did not
            // register one.
            WebApplicationContext root = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
            XmlWebApplicationContext mvc = new XmlWebApplicationContext();
            // The MVC beans can use the root context's beans through this parent.
            mvc.setParent(root);
            mvc.setServletContext(servletContext);
            mvc.setConfigLocation("classpath:spring/mvc-context.xml");
            // Loads mvc-context.xml; the context is closed again at the end of the try.
            mvc.refresh();
            MockMvc client = MockMvcBuilders.webAppContextSetup(mvc).build();

            // A controller in the child context answers with JSON whose serverMode is "MASTER".
            client.perform(get("/tomcat/parameters"))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.serverMode").value("MASTER"));
            mvc.close();
        } finally {
            // Stops the program even when an assertion fails; the logger row is removed last.
            listener.contextDestroyed(event);
            System.clearProperty(HomeDirectory.HOME_DIRECTORY);
            jdbc.update("DELETE FROM pm_logger_config WHERE name = ?", savedLogger);
        }
    }

    /** The component scan sees the program's classes only, as in Tomcat (not the tests' configurations). */
    public static class ProgramClassesOnly implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            // The context's original loader, kept for loading bean classes below. The loader
            // installed next delegates everything to it but filters getResources, dropping every
            // URL that contains "/test-classes/".
            ClassLoader loader = context.getClassLoader();
            ((DefaultResourceLoader) context).setClassLoader(new ClassLoader(loader) {
                @Override
                public Enumeration<URL> getResources(String name) throws IOException {
                    // Lists the parent's URLs, filters them and wraps the rest back into an
                    // Enumeration.
                    return Collections.enumeration(Collections.list(super.getResources(name)).stream()
                            .filter(url -> !url.toString().contains("/test-classes/")).toList());
                }
            });
            context.addBeanFactoryPostProcessor(new BeanDefinitionRegistryPostProcessor() {
                // Resets the bean class loader to the unfiltered one, so only the resource listing
                // stays filtered while classes load as before.
                @Override
                public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
                    ((ConfigurableListableBeanFactory) registry).setBeanClassLoader(loader);
                }

                // Nothing to do here; the interface requires the method.
                @Override
                public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
                }
            });
        }
    }

    /** Tomcat's JNDI without resources: the legacy data source is not bound. */
    public static class EmptyJndi implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) {
            // A dynamic proxy implementing Context, whose every method is answered by the lambda.
            return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
                    (proxy, method, args) -> {
                        // lookup throws NameNotFoundException with the requested name, whatever
                        // that name is.
                        if (method.getName().equals("lookup")) {
                            throw new NameNotFoundException(String.valueOf(args[0]));
                        }
                        // All other Context methods return null.
                        return null;
                    });
        }
    }
}

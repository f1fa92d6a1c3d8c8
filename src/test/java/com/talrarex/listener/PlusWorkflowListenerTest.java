package com.talrarex.listener;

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

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResourceLoader;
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
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, EmptyJndi.class.getName());
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        ServletContextEvent event = new ServletContextEvent(servletContext);
        servletContext.addInitParameter("contextInitializerClasses", ProgramClassesOnly.class.getName());
        PlusWorkflowListener listener = new PlusWorkflowListener();

        listener.contextInitialized(event);
        try {
            WebApplicationContext root = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
            XmlWebApplicationContext mvc = new XmlWebApplicationContext();
            mvc.setParent(root);
            mvc.setServletContext(servletContext);
            mvc.setConfigLocation("classpath:spring/mvc-context.xml");
            mvc.refresh();
            MockMvc client = MockMvcBuilders.webAppContextSetup(mvc).build();

            client.perform(get("/tomcat/parameters"))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.serverMode").value("MASTER"));
            mvc.close();
        } finally {
            listener.contextDestroyed(event);
            System.clearProperty(HomeDirectory.HOME_DIRECTORY);
        }
    }

    /** The component scan sees the program's classes only, as in Tomcat (not the tests' configurations). */
    public static class ProgramClassesOnly implements ApplicationContextInitializer<ConfigurableApplicationContext> {
        @Override
        public void initialize(ConfigurableApplicationContext context) {
            ClassLoader loader = context.getClassLoader();
            ((DefaultResourceLoader) context).setClassLoader(new ClassLoader(loader) {
                @Override
                public Enumeration<URL> getResources(String name) throws IOException {
                    return Collections.enumeration(Collections.list(super.getResources(name)).stream()
                            .filter(url -> !url.toString().contains("/test-classes/")).toList());
                }
            });
            context.addBeanFactoryPostProcessor(new BeanDefinitionRegistryPostProcessor() {
                @Override
                public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
                    ((ConfigurableListableBeanFactory) registry).setBeanClassLoader(loader);
                }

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
            return (Context) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Context.class },
                    (proxy, method, args) -> {
                        if (method.getName().equals("lookup")) {
                            throw new NameNotFoundException(String.valueOf(args[0]));
                        }
                        return null;
                    });
        }
    }
}

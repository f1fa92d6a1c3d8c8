/*
 * Starts the whole program as the servlet listener does, against a temporary home directory and an
 * empty JNDI. It then builds the MVC context by hand as a child of the root context the listener
 * registered, and drives it through MockMvc. One MockHttpSession carries the administrator's login
 * into the permissions request; the refused logins are sent without it. The finally block shuts
 * the listener down and clears the home property even when an expectation fails.
 */
package com.valdador.pwfl.web.controller.api.security;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talrarex.listener.PlusWorkflowListener;
import com.talrarex.listener.PlusWorkflowListenerTest;
import com.valdador.pwfl.config.home.HomeDirectory;

import jakarta.servlet.ServletContextEvent;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.naming.Context;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The REST login (/authentication) of the program as the listener starts it, with the
 * administrator its upgrade creates (admin/admin): the session becomes the user's, wrong
 * credentials are refused, and without a licence only the administrator may log in.
 */
class AuthenticationControllerTest {

    /**
     * Parent of the temporary home; JUnit creates and removes it for this test.
     */
    @TempDir
    Path homeParent;

    @Test
    void administratorLogsInAndWrongCredentialsAreRefused() throws Exception {
        // Creates the config and repository directories the program expects under its home, and a
        // db.properties.init naming the database to connect to.
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Files.createDirectories(homeParent.resolve("system/data/repository"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        // Points the program at the temporary home; this must be set before the listener starts.
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        // JNDI lookups go to the test's empty context factory, since there is no container here.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        // Web resources are read from src/main/webapp on the file system.
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        // An initializer class from the listener's test prepares the root context before it is
        // refreshed.
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        ServletContextEvent event = new ServletContextEvent(servletContext);
        PlusWorkflowListener listener = new PlusWorkflowListener();

        // Creates and registers the root web application context, which the next line requires to
        // be present.
        listener.contextInitialized(event);
        try {
            WebApplicationContext root = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
            XmlWebApplicationContext mvc = new XmlWebApplicationContext();
            mvc.setParent(root);
            mvc.setServletContext(servletContext);
            mvc.setConfigLocation("classpath:spring/mvc-context.xml");
            // The MVC context has the root as its parent, so its controllers reach the program's
            // services.
            mvc.refresh();
            MockMvc client = MockMvcBuilders.webAppContextSetup(mvc).build();

            // The domain list answers before any login.
            client.perform(get("/authentication/domains").accept(MediaType.APPLICATION_JSON))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$[0].name").value("PlusWorkflow"));

            // The session is passed explicitly so the attribute the login stores can be read
            // afterwards.
            MockHttpSession session = new MockHttpSession();
            client.perform(post("/authentication/login/mobile").session(session).accept(MediaType.APPLICATION_JSON)
                            .param("userName", "admin").param("password", "admin").param("operatingSystem", "Android"))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.userId").value("admin"))
                    .andExpect(jsonPath("$.loginType").value("PLUSWORKFLOW"))
                    .andExpect(jsonPath("$.success").value(true));
            // The mobile login put the user name into the session, and the permissions request
            // below is made with that session.
            org.junit.jupiter.api.Assertions.assertEquals("admin", session.getAttribute("username"));
            // the seeded administrator holds the administration right: his session reaches the permissions
            client.perform(get("/permissions").session(session))
                    .andExpect(status().isOk())
                    .andExpect(jsonPath("$.data[?(@.resourceName == 'admin')].admin").value(true));

            // Sent without a session; the refusal is a 403 whose body is the message text.
            client.perform(post("/authentication/login").param("userName", "admin").param("password", "wrong"))
                    .andExpect(status().isForbidden())
                    .andExpect(content().string("Autoryzacja zakonczona niepomyslnie"));
            // the redirect login refuses them the same way instead of redirecting
            client.perform(post("/authentication/login/redirect").param("userName", "admin").param("password", "wrong").param("redirect", "/"))
                    .andExpect(status().isForbidden())
                    .andExpect(content().string("Autoryzacja zakonczona niepomyslnie"));
            // and takes no password in the address of a GET
            client.perform(get("/authentication/login/redirect").param("userName", "admin").param("password", "admin").param("redirect", "/"))
                    .andExpect(status().isMethodNotAllowed());
            // no licence in the test system: any other user is refused before the password is checked
            client.perform(post("/authentication/login").param("userName", "jkowalski").param("password", "secret"))
                    .andExpect(status().isForbidden())
                    .andExpect(content().string("Wystapil problem z licencja systemu. Skontaktuj sie z administratorem systemu."));
            // The child context is closed before the finally block stops the root.
            mvc.close();
        } finally {
            // Runs even after a failed expectation, so the program does not stay started for later
            // tests.
            listener.contextDestroyed(event);
            System.clearProperty(HomeDirectory.HOME_DIRECTORY);
        }
    }
}

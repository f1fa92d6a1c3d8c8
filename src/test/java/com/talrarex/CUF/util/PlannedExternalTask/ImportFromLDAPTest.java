/*
 * Starts the program through PlusWorkflowListener, with a temporary home directory and a
 * PostgreSQL database named pwfl, and runs the LDAP import against whatever listens on
 * localhost:389. The single test probes that port first and is skipped rather than failed when
 * nothing answers. It then inserts a domain row with a wrong password, encrypted, and calls the
 * import twice: once with a group name and once with that argument blank. The finally block
 * deletes the row, stops the program and clears the home property, in that order.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.listener.PlusWorkflowListener;
import com.talrarex.listener.PlusWorkflowListenerTest;
import com.talrarex.struts.action.util.DesEncrypter;
import com.valdador.pwfl.config.home.HomeDirectory;

import jakarta.servlet.ServletContextEvent;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.naming.Context;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;

/**
 * The LDAP import task of the program as the listener starts it, against the local LDAP server of
 * scripts/setup-ldap.sh (skipped when none answers on localhost:389): the domain's bind account is
 * built from its username template and its stored (encrypted) password, so a wrong password comes
 * back as the server's "Invalid Credentials"; a blank default group is refused before any connection.
 */
class ImportFromLDAPTest {

    /**
     * Name of the inserted pm_domains row, under which the import looks the domain up; the finally
     * block deletes by this name, so no real domain may carry it.
     */
    private static final String DOMAIN = "import-test.local";

    /**
     * JUnit creates and removes this directory for each test; it becomes the program's home, so
     * the config and repository folders made below exist only for this run.
     */
    @TempDir
    Path homeParent;

    @Test
    void wrongBindPasswordComesBackFromTheServerAndBlankDefaultGroupIsRefused() throws Exception {
        // Only a TCP connect with a one-second timeout; it shows that something accepts
        // connections on 389, not that it speaks LDAP.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 389), 1000);
        } catch (Exception e) {
            // abort marks the test as skipped instead of failed, so a run without a local
            // directory server stays green.
            Assumptions.abort("no LDAP server on localhost:389 (scripts/setup-ldap.sh)");
        }
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Files.createDirectories(homeParent.resolve("system/data/repository"));
        // Connection settings the program reads at start from the home's config folder; they match
        // the data source built below, so the test's inserts and the program work on the same
        // database.
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        // Must be set before contextInitialized; it is cleared in finally so that later tests in
        // the same JVM do not inherit it.
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        // Every JNDI lookup then fails with NameNotFoundException, so no container data source is
        // found at start.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        // ProgramClassesOnly keeps the tests' own classes out of the component scan.
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        ServletContextEvent event = new ServletContextEvent(servletContext);
        PlusWorkflowListener listener = new PlusWorkflowListener();
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl("jdbc:postgresql://localhost:5432/pwfl");
        dataSource.setUser("pwfl");
        dataSource.setPassword("pwfl");
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);

        // Called before the try, so the finally block, including the property clean-up, runs only
        // once the start has returned.
        listener.contextInitialized(event);
        try {
            // the domain as the configuration import and the LDAP form leave it, bind DN given in full
            jdbc.update("insert into pm_domains (id, domainname, domainserver, domainserverport, domainuser, domainuserpassword,"
                    + " domainbasesearch, usernametemplate, usernamemapping, firstnamemapping, lastnamemapping, emailmapping,"
                    + " membermapping, memberofmapping, userattributemapping, groupattributemapping, ldapoverssl, starttls)"
                    + " values (nextval('pm_domains_id_seq'), ?, '127.0.0.1', 389, 'cn=admin,dc=pwfl,dc=local', ?,"
                    + " 'dc=pwfl,dc=local', '<user>', 'uid', 'givenName', 'sn', 'mail', 'member', 'memberOf', 'inetOrgPerson',"
                    + " 'groupOfNames', false, false)", DOMAIN, new DesEncrypter().encrypt("not-the-password"));
            // Built directly rather than taken from the Spring context; it finds its domain
            // through the DOMAIN row inserted above.
            ImportFromLDAP task = new ImportFromLDAP();

            // The bind uses the row's domainuser and its stored password, which decrypts to a
            // wrong one; the server's error code 49 comes back inside the RuntimeException message
            // asserted next.
            RuntimeException failure = assertThrows(RuntimeException.class, () -> task.importFromLDAP(DOMAIN, "ou=users",
                    "(objectClass=inetOrgPerson)", "ldap-import", "true", "false", "true", "false", "admin", ""));
            assertEquals("AuthorizeUserInDomain Failed: [LDAP: error code 49 - Invalid Credentials]", failure.getMessage());

            // Same domain, but the fourth argument ("ldap-import" in the first call) is blank;
            // IllegalArgumentException is expected here, not the bind failure, so the check
            // happens before any connection.
            IllegalArgumentException noGroup = assertThrows(IllegalArgumentException.class, () -> task.importFromLDAP(DOMAIN,
                    "ou=users", "", "", "true", "false", "true", "false", "admin", ""));
            assertEquals("Default group name cannot be empty", noGroup.getMessage());
        } finally {
            // Deleted by name because the id came from the sequence and was never read back.
            jdbc.update("delete from pm_domains where domainname = ?", DOMAIN);
            listener.contextDestroyed(event);
            System.clearProperty(HomeDirectory.HOME_DIRECTORY);
        }
    }
}

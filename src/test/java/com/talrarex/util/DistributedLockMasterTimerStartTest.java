package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.listener.PlusWorkflowListener;
import com.talrarex.listener.PlusWorkflowListenerTest;
import com.valdador.pwfl.config.home.HomeDirectory;

import jakarta.servlet.ServletContextEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.naming.Context;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;

/**
 * The start with the experimental feature distributedLockMaster (node id from PWFL_NODE_ID): PlusWorkflow.configure
 * starts the lock master's housekeeping timer, whose first run removes an expired lock of another node.
 */
class DistributedLockMasterTimerStartTest {

    @TempDir
    Path homeParent;

    @Test
    void startRunsTheTimerThatRemovesExpiredLocksOfOtherNodes() throws Exception {
        String suffix = String.valueOf(System.nanoTime());
        setEnvironmentVariable("PWFL_NODE_ID", "lock-timer-test-" + suffix);
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Files.createDirectories(homeParent.resolve("system/data/repository"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        Files.writeString(config.resolve("experimental.properties"), "distributedLockMaster=true\n");
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        ServletContextEvent event = new ServletContextEvent(servletContext);
        PGSimpleDataSource db = new PGSimpleDataSource();
        db.setUrl("jdbc:postgresql://localhost/pwfl");
        db.setUser("pwfl");
        db.setPassword("pwfl");
        JdbcTemplate jdbc = new JdbcTemplate(db);
        String processId = "lock-timer-test-process-" + suffix;
        // the table as upgrade/postgres/0000_engine_tables.sql makes it, where the database is still empty
        jdbc.execute("CREATE TABLE IF NOT EXISTS processlocks (id BIGSERIAL PRIMARY KEY, nodeid VARCHAR(100), "
                + "transactionid VARCHAR(100), processid VARCHAR(100) UNIQUE, deadline TIMESTAMP)");
        // a lock left by a node that went down: its deadline passed an hour ago
        jdbc.update("INSERT INTO processlocks (nodeid, transactionid, processid, deadline) "
                + "VALUES (?, ?, ?, now() - interval '1 hour')", "other-node-" + suffix, "tx-" + suffix, processId);
        PlusWorkflowListener listener = new PlusWorkflowListener();
        try {
            listener.contextInitialized(event);
            int left = 1;
            for (int i = 0; i < 100 && left > 0; i++) {
                Thread.sleep(100);
                left = jdbc.queryForObject("SELECT count(*) FROM processlocks WHERE processid = ?", Integer.class, processId);
            }
            assertEquals(0, left);
        } finally {
            listener.contextDestroyed(event);
            System.clearProperty(HomeDirectory.HOME_DIRECTORY);
            jdbc.update("DELETE FROM processlocks WHERE processid = ?", processId);
        }
    }

    /** The node id is read from the environment only; this test JVM (a fork of its own) gets one. */
    @SuppressWarnings("unchecked")
    private static void setEnvironmentVariable(String name, String value) throws Exception {
        Field environment = Class.forName("java.lang.ProcessEnvironment").getDeclaredField("theEnvironment");
        environment.setAccessible(true);
        Constructor<?> view = Class.forName("java.lang.ProcessEnvironment$StringEnvironment").getDeclaredConstructor(Map.class);
        view.setAccessible(true);
        ((Map<String, String>) view.newInstance(environment.get(null))).put(name, value);
    }
}

/*
 * Starts the program with the distributed lock master turned on. Before that it gives this JVM a
 * node id through its environment and plants an expired lock of another node in processlocks.
 * Setup and teardown run once for the class, so both tests share one started engine. The first
 * test polls until the lock master's timer has removed the planted row. The second makes a resume
 * wait for a process lock held by an open Shark transaction, checks that the wait is recorded in
 * processlockawaits, commits the holder and expects the resume to finish. A nanoTime suffix makes
 * the planted rows of each run its own, so cleanup in the shared database removes only them.
 */
package com.talrarex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.listener.PlusWorkflowListener;
import com.talrarex.listener.PlusWorkflowListenerTest;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import jakarta.servlet.ServletContextEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;

/**
 * The start with the experimental feature distributedLockMaster (node id from PWFL_NODE_ID): PlusWorkflow.configure
 * starts the lock master's housekeeping timer, whose first run removes an expired lock of another node; the engine
 * takes its process locks through that lock master, so a change that waits for another transaction's lock goes on
 * once the lock is freed.
 */
class DistributedLockMasterTimerStartTest {

    /**
     * One process, lockorder, with a single activity and a string field customer, which the
     * lock-holding transaction writes.
     */
    private static final String XPDL = String.join("\n",
            "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"locktest\" Name=\"Lock test\">",
            " <WorkflowProcesses><WorkflowProcess Id=\"lockorder\" Name=\"Order\">",
            "  <DataFields><DataField Id=\"customer\"><DataType><BasicType Type=\"STRING\"/></DataType></DataField></DataFields>",
            "  <Activities>",
            "   <Activity Id=\"confirm\" Name=\"Confirm\"><Implementation><No/></Implementation><Performer>clerk</Performer></Activity>",
            "  </Activities>",
            " </WorkflowProcess></WorkflowProcesses>",
            "</Package>");

    /**
     * Static because the BeforeAll and AfterAll methods are static and use it for the whole class.
     */
    @TempDir
    static Path homeParent;

    /**
     * The suffix makes the node id, the other node's id, the transaction id and the stale process
     * id different in every run.
     */
    private static final String SUFFIX = String.valueOf(System.nanoTime());
    private static final String STALE_PROCESS_ID = "lock-timer-test-process-" + SUFFIX;
    private static JdbcTemplate jdbc;
    private static PlusWorkflowListener listener = new PlusWorkflowListener();
    private static ServletContextEvent event;

    @BeforeAll
    static void start() throws Exception {
        // Set first, because the program must find the node id in the environment when
        // contextInitialized runs at the end of this method.
        setEnvironmentVariable("PWFL_NODE_ID", "lock-timer-test-" + SUFFIX);
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Path repository = Files.createDirectories(homeParent.resolve("system/data/repository"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        // Turns on the distributedLockMaster feature that the lock master and its timer depend on.
        Files.writeString(config.resolve("experimental.properties"), "distributedLockMaster=true\n");
        Files.writeString(repository.resolve("locktest.xpdl"), XPDL);
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        event = new ServletContextEvent(servletContext);
        // A data source of the test's own, because the table must be created and the stale lock
        // inserted before the program and its data source are started.
        PGSimpleDataSource db = new PGSimpleDataSource();
        db.setUrl("jdbc:postgresql://localhost/pwfl");
        db.setUser("pwfl");
        db.setPassword("pwfl");
        jdbc = new JdbcTemplate(db);
        // the table as upgrade/postgres/0000_engine_tables.sql makes it, where the database is still empty
        jdbc.execute("CREATE TABLE IF NOT EXISTS processlocks (id BIGSERIAL PRIMARY KEY, nodeid VARCHAR(100), "
                + "transactionid VARCHAR(100), processid VARCHAR(100) UNIQUE, deadline TIMESTAMP)");
        // a lock left by a node that went down: its deadline passed an hour ago
        jdbc.update("INSERT INTO processlocks (nodeid, transactionid, processid, deadline) "
                + "VALUES (?, ?, ?, now() - interval '1 hour')", "other-node-" + SUFFIX, "tx-" + SUFFIX, STALE_PROCESS_ID);
        // Started last, so the timer's first run already finds the planted expired lock.
        listener.contextInitialized(event);
    }

    @AfterAll
    static void stop() {
        // Stops the program, then removes the stale row in case the timer never did, for example
        // when the first test failed.
        listener.contextDestroyed(event);
        System.clearProperty(HomeDirectory.HOME_DIRECTORY);
        jdbc.update("DELETE FROM processlocks WHERE processid = ?", STALE_PROCESS_ID);
    }

    @Test
    void startRunsTheTimerThatRemovesExpiredLocksOfOtherNodes() throws Exception {
        // Starting at 1 makes the loop run. It polls at most 100 times, 100 ms apart, about 10
        // seconds in all, and stops as soon as the row is gone.
        int left = 1;
        for (int i = 0; i < 100 && left > 0; i++) {
            Thread.sleep(100);
            left = jdbc.queryForObject("SELECT count(*) FROM processlocks WHERE processid = ?", Integer.class, STALE_PROCESS_ID);
        }
        assertEquals(0, left);
    }

    /** ResumeActivity.do's resume of a suspended activity while another transaction holds the process lock. */
    @Test
    void resumeThatWaitedForTheLockOfAnotherTransactionGoesOnOnceItIsFreed() throws Exception {
        // The package may already be open from an earlier run against the same database, so it is
        // updated in that case and opened otherwise.
        PackageAdministration packages = Shark.getInstance().getAdminInterface().getPackageAdministration();
        if (packages.isPackageOpened("locktest")) {
            packages.updatePackage("locktest", "locktest.xpdl");
        } else {
            packages.openPackage("locktest.xpdl");
        }
        XpdlTools.updateDataBaseAfterSharkPackageUpdate("locktest");
        String processId = ServiceFactory.getProcessService().createProcess(new ProcessBuilderDefinition("lockorder", "admin", "locktest"));
        String activityId = jdbc.queryForObject("SELECT id FROM activities WHERE processid = ?", String.class, processId);
        // Suspends the activity first, so the resume below has a suspended activity to work on.
        ServiceFactory.getActivityService().suspendActivity(activityId, processId);

        // The holder transaction is not committed until the resume is seen waiting, so the lock it
        // takes stays held until then.
        SharkTransaction holder = Shark.getInstance().createTransaction();
        FutureTask<Object> resume = new FutureTask<>(() -> {
            ServiceFactory.getActivityService().resumeActivity(activityId, processId);
            return null;
        });
        try {
            // Changing the process context inside holder makes holder take the process lock. The
            // map is wrapped in a HashMap so the engine receives a mutable map.
            SharkUtils.getExecutionAdministration().getProcess(holder, processId).set_process_context(holder, new HashMap<>(Map.of("customer", "ACME")));
            // The resume runs on its own thread because it blocks until the lock is freed, and
            // this thread is the one that must free it.
            new Thread(resume).start();
            // Polls up to about 10 seconds for the wait row the lock master writes while the
            // resume is blocked.
            int awaiting = 0;
            for (int i = 0; i < 100 && awaiting == 0; i++) {
                Thread.sleep(100);
                awaiting = jdbc.queryForObject("SELECT count(*) FROM processlockawaits WHERE processid = ?", Integer.class, processId);
            }
            assertEquals(1, awaiting, "the resume waits for the lock");
            // Committing ends holder and frees the process lock, which lets the waiting resume go
            // on.
            holder.commit();
        } finally {
            // Clears the holder whether it committed or an assertion failed before the commit.
            SharkFunctions.ClearSharkTransaction(holder);
        }
        // Waits up to 30 seconds for the resume. An exception thrown by the resume comes back
        // wrapped in ExecutionException, and a resume still blocked gives a TimeoutException.
        resume.get(30, TimeUnit.SECONDS);
        assertEquals("open.running", jdbc.queryForObject("SELECT s.keyvalue FROM activities a JOIN activitystates s ON s.objectid = a.state "
                + "WHERE a.id = ?", String.class, activityId));
        // the database is shared with the running program: the process goes again
        SharkUtils.getExecutionAdministration().getProcess(processId).abort();
        // Runs after the abort, so the process being deleted is in a closed state.
        SharkUtils.getExecutionAdministration().deleteClosedProcess(processId);
    }

    /** The node id is read from the environment only; this test JVM (a fork of its own) gets one. */
    @SuppressWarnings("unchecked")
    private static void setEnvironmentVariable(String name, String value) throws Exception {
        // The JDK keeps the process environment in the static map theEnvironment. A
        // StringEnvironment view over that same map takes string pairs and writes them in
        // converted form, so later getenv calls in this JVM see the new name. Both setAccessible
        // calls fail unless the JVM opens java.lang to this code.
        Field environment = Class.forName("java.lang.ProcessEnvironment").getDeclaredField("theEnvironment");
        environment.setAccessible(true);
        Constructor<?> view = Class.forName("java.lang.ProcessEnvironment$StringEnvironment").getDeclaredConstructor(Map.class);
        view.setAccessible(true);
        ((Map<String, String>) view.newInstance(environment.get(null))).put(name, value);
    }
}

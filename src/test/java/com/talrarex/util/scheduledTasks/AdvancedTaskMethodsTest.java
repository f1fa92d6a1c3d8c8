/*
 * Starts the program once for the class. Each test stores method tasks in the scheduled-task table
 * and hands them to the program's executor as the scheduler would, then checks the finished status
 * and the rows the method changed. Task parameters are passed as alternating type names and
 * values, which become ordered parameter rows. Every stored task id is collected so that stop can
 * delete the tasks together with the notification, distinction and search-variable rows keyed by
 * the run's random USER and VIEW, and it shuts the program down in finally.
 */
package com.talrarex.util.scheduledTasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.listener.PlusWorkflowListener;
import com.talrarex.listener.PlusWorkflowListenerTest;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.workflow.rodo.scheduledtask.ChangeDataInProcessTest;

import jakarta.servlet.ServletContextEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;

/**
 * Method tasks (@AdvancedTask) of the started program, run by its task executor as the scheduler
 * runs a stored task: NotificationManager.clearUserNotifications(String, int), whose int parameter
 * the task finder loads through the system class loader, DistinctionTasks, which turns the
 * distinctions stored in the old two-value form into their JSON condition lists, the login change
 * of UsersManagement, and a method its annotation declares not cancelable, which a cancel leaves running.
 */
class AdvancedTaskMethodsTest {

    /**
     * Random for each run, so this run's notification rows in the shared database can be told
     * apart and deleted.
     */
    private static final String USER = "t27-" + UUID.randomUUID();
    /**
     * A numeric view id from 927000000 to 927999999. For example, Math.random() returning 0.5
     * gives 927500000. Keying by it lets stop delete only this run's view rows.
     */
    private static final String VIEW = String.valueOf(927_000_000L + (long) (Math.random() * 1_000_000));

    @TempDir
    static Path homeParent;

    private static PlusWorkflowListener listener;
    private static ServletContextEvent event;
    private static JdbcTemplate jdbc;
    /**
     * Filled by schedule as soon as each task is saved, and emptied into deletes by stop.
     */
    private static final List<Long> taskIds = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Files.createDirectories(homeParent.resolve("system/data/repository"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        event = new ServletContextEvent(servletContext);
        listener = new PlusWorkflowListener();
        listener.contextInitialized(event);
        jdbc = new JdbcTemplate(DataSourceFactory.getDataSource());
    }

    @AfterAll
    static void stop() {
        try {
            // Deletes run inside try, so a failing delete still lets the finally block stop the
            // program.
            taskIds.forEach(ScheduledTasksTableDAO::delete);
            jdbc.update("delete from pm_notifications where receiver = ?", USER);
            jdbc.update("delete from pm_variable_distinguish where viewid = ?", VIEW);
            jdbc.update("delete from pm_advancesearchvariables where viewid = ?", VIEW);
        } finally {
            listener.contextDestroyed(event);
            System.clearProperty(HomeDirectory.HOME_DIRECTORY);
        }
    }

    /** Stores the task as the configuration import does and runs it as the scheduler does. */
    private static AbstractTask.Status run(String className, String methodName, String... typesAndValues) throws Exception {
        // Fails the test if the task has not completed within 60 seconds; otherwise returns its
        // final status.
        Task running = schedule(className, methodName, typesAndValues);
        assertTrue(running.awaitCompletion(60, TimeUnit.SECONDS));
        return running.getStatus();
    }

    /**
     * Each task is stored to run once and keep no history, and gets a random static id so stored
     * tasks never share one.
     */
    private static Task schedule(String className, String methodName, String... typesAndValues) throws Exception {
        ScheduledTasksTable task = new ScheduledTasksTable();
        task.setName("t27 " + methodName);
        task.setStaticId(UUID.randomUUID().toString());
        task.setClass_name(className);
        task.setMethod_name(methodName);
        task.setPlanMode(PlanMode.RUN_ONCE);
        task.setSaveHistory(false);
        // Reads the strings in pairs. With i = 0 the pair is elements 0 and 1 at position 0, and
        // with i = 2 it is elements 2 and 3 at position 1. An odd count would index past the end
        // of the array.
        for (int i = 0; i < typesAndValues.length; i += 2) {
            task.getScheduled_tasks_parameters().add(new ScheduledTasksParametersTable(task, typesAndValues[i], typesAndValues[i + 1], i / 2));
        }
        // Saving assigns the id. It is recorded before scheduling, so cleanup covers the task even
        // if scheduling throws.
        ScheduledTasksTableDAO.save(task);
        taskIds.add(task.getId());
        // Returns the running task's handle, which the callers wait on, cancel and read the status
        // of.
        return ScheduledTasksManager.getInstance().getExecutor().scheduleAndGetTask(task.getId());
    }

    /** A method task, static or not, that its annotation declares not cancelable. */
    public static class NotCancelableWork {
        /**
         * A fresh latch is set for each method variant; it is volatile so the executor's thread
         * sees the latch the test thread assigned.
         */
        static volatile CountDownLatch started;

        @AdvancedTask(cancelable = false)
        public void work() throws InterruptedException {
            // Delegates to the static method, so the instance and static variants do the same
            // work.
            staticWork();
        }

        @AdvancedTask(cancelable = false)
        public static void staticWork() throws InterruptedException {
            // Counts down before sleeping, so the cancel arrives while the method is still
            // running; the one-second sleep keeps that window open.
            started.countDown();
            Thread.sleep(1000);
        }
    }

    @Test
    void aMethodDeclaredNotCancelableIsNotInterruptedByACancel() throws Exception {
        for (String method : List.of("work", "staticWork")) {
            NotCancelableWork.started = new CountDownLatch(1);
            Task running = schedule(NotCancelableWork.class.getName(), method);
            // Waits until the method is really running before cancelling, so the cancel cannot hit
            // a task that has not started yet.
            assertTrue(NotCancelableWork.started.await(60, TimeUnit.SECONDS));
            // The executor refuses the cancel and returns false; the method name is the assertion
            // message.
            assertFalse(ScheduledTasksManager.getInstance().getExecutor().cancelTask(running.getId()), method);
            assertTrue(running.awaitCompletion(60, TimeUnit.SECONDS));
            // Success shows the method was not interrupted: an interrupt during the sleep would
            // throw InterruptedException out of the method.
            assertTrue(running.getStatus().isSuccess(), method + ": " + running.getStatus().getError());
        }
    }

    @Test
    void userNotificationsBeyondTheGivenNumberAreDeleted() throws Exception {
        // Three notifications for the test user, aged 0, 2 and 40 days, whose messages name their
        // age.
        for (int daysAgo : new int[] {0, 2, 40}) {
            jdbc.update("insert into pm_notifications (id, confirmed, notification_date, failure, message, receiver, sender)"
                    + " values (nextval('pm_notifications_id_seq'), false, now() - make_interval(days => ?), false, ?, ?, 'admin')",
                    daysAgo, "t27 " + daysAgo, USER);
        }

        // The int parameter is 1, so only the newest notification, aged 0 days, should be left;
        // the 2- and 40-day ones are deleted.
        AbstractTask.Status status = run("com.talrarex.util.notifications.NotificationManager", "clearUserNotifications",
                "java.lang.String", USER, "int", "1");

        assertTrue(status.isSuccess(), String.valueOf(status.getError()));
        assertEquals(List.of("t27 0"), jdbc.queryForList("select message from pm_notifications where receiver = ?", String.class, USER));
    }

    @Test
    void oldTwoValueDistinctionsBecomeConditionListsAndIncompleteOnesGo() throws Exception {
        // Registers both variables as active search variables of the view, which the conversion
        // uses to label its variable fields.
        for (String variable : new String[] {"procStart", "amount"}) {
            jdbc.update("insert into pm_advancesearchvariables (id, viewid, name, active) values (nextval('pm_advancesearchvariables_id_seq'), ?, ?, 'on')",
                    VIEW, variable);
        }
        String insert = "insert into pm_variable_distinguish (variable_distinguish_id, color, variableid, variablevalue, variablevalue2, viewid)"
                + " values (nextval('pm_variable_distinguish_id_seq'), '#ff0000', ?, ?, ?, ?)";
        // Two complete two-value distinctions, a date range and a number range, and then one with
        // no second value.
        jdbc.update(insert, "procStart", "2020-01-01", "2020-12-31", VIEW);
        jdbc.update(insert, "amount", "10", "100", VIEW);
        jdbc.update(insert, "amount", "5", null, VIEW);

        // Called with no parameters; it converts whatever old-form rows it finds.
        AbstractTask.Status status = run("com.valdador.pwfl.web.support.distinction.DistinctionTasks", "convertOldDistinctionValues");

        assertTrue(status.isSuccess(), String.valueOf(status.getError()));
        List<Map<String, Object>> rows = jdbc.queryForList(
                "select variableid, variablevalue, variablevalue2 from pm_variable_distinguish where viewid = ? order by variable_distinguish_id", VIEW);
        // The incomplete third row is deleted, leaving two. Ordering by id puts the date row first
        // and the amount row second.
        assertEquals(2, rows.size());
        ObjectMapper json = new ObjectMapper();
        // The date range becomes a list of two conditions, a ge condition on the first date and
        // one on 2020-12-31, whose value is at field index 2.
        JsonNode dates = json.readTree((String) rows.get(0).get("variablevalue"));
        assertEquals("SystemDateDistinctionComparator", dates.get(0).get("type").asText());
        assertEquals("ge", dates.get(0).get("fields").get(1).get("value").asText());
        assertEquals("2020-12-31", dates.get(1).get("fields").get(2).get("value").asText());
        JsonNode numbers = json.readTree((String) rows.get(1).get("variablevalue"));
        // The second condition of the number range is an le condition with the old second value,
        // 100.
        assertEquals("SystemBasicDistinctionComparator", numbers.get(1).get("type").asText());
        // the variable field is labelled with the view's search variable and keeps its id
        assertEquals("amount", numbers.get(0).get("fields").get(0).get("name").asText());
        assertEquals("amount", numbers.get(0).get("fields").get(0).get("value").asText());
        assertEquals("le", numbers.get(1).get("fields").get(1).get("value").asText());
        assertEquals("100", numbers.get(1).get("fields").get(2).get("value").asText());
        // The second value column is emptied, because both bounds now live in the JSON of the
        // first column.
        assertNull(rows.get(1).get("variablevalue2"));
    }

    /**
     * UsersManagement.ChangeUserLogin renames the user, and his login where a process keeps it in a
     * list of logins (here the process index table of the package rodotest); another login of that
     * list which begins with the old one stays as it is.
     */
    @Test
    void changedLoginIsReplacedInAListButALongerLoginBeginningWithItStays() throws Exception {
        // Loads the package whose process index table pm_idx_complaint this test writes to.
        ChangeDataInProcessTest.loadPackage(homeParent.resolve("system/data/repository"));
        String login = "t41-" + UUID.randomUUID();
        String process = "t41-" + UUID.randomUUID();
        // A fixed negative object id, so the finally block can find and delete the user row it
        // inserts.
        jdbc.update("insert into usertable (objectid, objectversion, userid, active, anonymous) values (-4101, 0, ?, true, false)", login);
        // The list holds login-2 first and the login itself second, separated by a semicolon.
        jdbc.update("insert into pm_idx_complaint (processid, client) values (?, ?)", process, login + "-2;" + login);
        try {
            // Three string parameters: the old login, the new login and admin.
            AbstractTask.Status status = run("com.talrarex.util.UsersManagement", "ChangeUserLogin",
                    "java.lang.String", login, "java.lang.String", login + "-new", "java.lang.String", "admin");

            assertTrue(status.isSuccess(), String.valueOf(status.getError()));
            assertEquals(login + "-new", jdbc.queryForObject("select userid from usertable where objectid = -4101", String.class));
            // Only the exact entry is replaced: login-2;login becomes login-2;login-new, while
            // login-2, which begins with the old login, stays as it was.
            assertEquals(login + "-2;" + login + "-new",
                    jdbc.queryForObject("select client from pm_idx_complaint where processid = ?", String.class, process));
        } finally {
            // Removes the inserted user and index rows whether the assertions passed or not.
            jdbc.update("delete from usertable where objectid = -4101");
            jdbc.update("delete from pm_idx_complaint where processid = ?", process);
        }
    }
}

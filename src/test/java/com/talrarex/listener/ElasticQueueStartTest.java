/*
 * Starts the whole program through PlusWorkflowListener, with a temporary home whose config
 * enables Elasticsearch indexing against an ElasticStandIn server on a free port, and whose
 * repository holds a one-activity XPDL package. The test loads that package into the Shark engine,
 * marks Elasticsearch as not working, creates a process and saves a variable. It then polls
 * pm_elastic_indexing_req until the process's row is marked indexed and searches the
 * ElasticStandIn server for the document. The finally block removes the process, its rows, the
 * package and any clean-up task the test caused before stopping the program. The last assertion
 * runs after all that and checks that no thread whose name starts with ElasticQueue is left.
 */
package com.talrarex.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskService;
import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.workflow.scheduledtask.CleanUpElasticQueueHistoryTask;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import jakarta.servlet.ServletContextEvent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;
import org.enhydra.shark.api.client.wfservice.PackageAdministration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockServletContext;

import stub.elastic.ElasticStandIn;

/**
 * The Elasticsearch indexing queue as the start runs it (web.xml listener on PostgreSQL, db pwfl, with
 * config/elastic.properties pointing at the Elasticsearch stand-in): a process variable saved through the process
 * service queues the process for indexing, the queue reader that the start set going indexes it into the stand-in,
 * also after a failed request once the health check timer has found the stand-in answering, and contextDestroyed stops
 * the queue's reader and writer threads.
 */
class ElasticQueueStartTest {

    /**
     * Package "elasticqueue" with process "eqorder", a string data field "customer" and one
     * activity with no implementation; the same ids appear in the queries and clean-up below.
     */
    private static final String XPDL = String.join("\n",
            "<Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"elasticqueue\" Name=\"Elastic queue test\">",
            " <WorkflowProcesses><WorkflowProcess Id=\"eqorder\" Name=\"Order\">",
            "  <DataFields><DataField Id=\"customer\"><DataType><BasicType Type=\"STRING\"/></DataType></DataField></DataFields>",
            "  <Activities>",
            "   <Activity Id=\"confirm\" Name=\"Confirm\"><Implementation><No/></Implementation><Performer>clerk</Performer></Activity>",
            "  </Activities>",
            " </WorkflowProcess></WorkflowProcesses>",
            "</Package>");

    @TempDir
    Path homeParent;

    @Test
    void theReaderStartedByTheStartIndexesAQueuedProcessAndShutdownStopsTheQueue() throws Exception {
        // Port 0 lets the server pick a free port; getPort passes it on to elastic.properties and
        // to the search below.
        ElasticStandIn elastic = ElasticStandIn.start(0);
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Path repository = Files.createDirectories(homeParent.resolve("system/data/repository"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        // Turns indexing on and aims the program's Elasticsearch client at the ElasticStandIn
        // port.
        Files.writeString(config.resolve("elastic.properties"), "enabled=true\nhostname=localhost\nport=" + elastic.getPort() + "\n");
        // Placed in the repository so that openPackage and updatePackage can find it by file name.
        Files.writeString(repository.resolve("elasticqueue.xpdl"), XPDL);
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        ServletContextEvent event = new ServletContextEvent(servletContext);
        PlusWorkflowListener listener = new PlusWorkflowListener();

        // A connection pool separate from the program's, used only to read and clean rows.
        JdbcTemplate jdbc = new JdbcTemplate(database());
        // on an empty database the tasks' table comes with the upgrade at the start
        List<Long> cleanUpTasksBefore = jdbc.queryForObject("SELECT to_regclass('pm_scheduled_tasks') IS NULL", Boolean.class)
                ? List.of() : cleanUpTasks(jdbc);

        // Task ids found before this point are kept in finally; to_regclass yields NULL when
        // pm_scheduled_tasks does not exist yet, which avoids querying a missing table.
        listener.contextInitialized(event);
        PackageAdministration packages = Shark.getInstance().getAdminInterface().getPackageAdministration();
        // Stays null until the process exists, so the finally block skips process clean-up when
        // anything fails earlier.
        String processId = null;
        try {
            // the test's own package, loaded into the engine as the program does after a package upload
            if (packages.isPackageOpened("elasticqueue")) {
                // An earlier run may have left the package open; updating reloads it from the file
                // instead of opening it a second time.
                packages.updatePackage("elasticqueue", "elasticqueue.xpdl");
            } else {
                packages.openPackage("elasticqueue.xpdl");
            }
            XpdlTools.updateDataBaseAfterSharkPackageUpdate("elasticqueue");
            // as after a failed request: the reader waits until the health check timer finds Elasticsearch answering
            SpringContext.getBean(ElasticConfig.class).setElasticWorks(false);
            // Starts definition "eqorder" as "admin" in package elasticqueue; the returned id
            // links the queue row, the index table and the search.
            processId = ServiceFactory.getProcessService().createProcess(new ProcessBuilderDefinition("eqorder", "admin", "elasticqueue"));

            // saving a variable queues the process for indexing once the engine's transaction commits
            Map<String, Object> variables = new HashMap<>(Map.of("customer", "ACME"));
            // The map holds the string data field "customer".
            ServiceFactory.getProcessService().setProcessContext(processId, variables);

            // the reader marks the queue row indexed once the process is in the stand-in
            List<Boolean> indexed = List.of();
            // Polls at most 80 times, 500 ms apart, so about 40 seconds, and stops as soon as the
            // result is exactly one row reading true; no row or several rows keep it waiting.
            for (int i = 0; i < 80 && !indexed.equals(List.of(true)); i++) {
                Thread.sleep(500);
                // One Boolean per queue row of the process, true once indexedat is set.
                indexed = jdbc.queryForList("SELECT indexedat IS NOT NULL FROM pm_elastic_indexing_req WHERE processid = ?",
                        Boolean.class, processId);
            }
            assertEquals(List.of(true), indexed, "the queued process marked indexed by the queue reader");
            // Searches the ElasticStandIn server by process id; hits.size() counts the documents
            // found.
            JsonNode hits = processDocuments(elastic, processId);
            assertEquals(1, hits.size(), "the process indexed into the stand-in by the queue reader");
            // JSON pointer into the hit's source; the whole hit serves as the failure message.
            assertEquals("ACME", hits.get(0).at("/_source/headerVariables/customer/text").asText(), hits.get(0).toString());
            // Exactly one task of the clean-up class must exist in total, whether the database
            // already had it or the start made it.
            assertEquals(1, cleanUpTasks(jdbc).size(), "the queue's weekly clean-up task, made by the start where the database has none");
        } finally {
            if (processId != null) {
                ExecutionAdministration engine = SharkUtils.getExecutionAdministration();
                // Aborted first, so the process is closed when deleteClosedProcess removes it.
                engine.getProcess(processId).abort();
                engine.deleteClosedProcess(processId);
                // The index table's name carries the process definition id "eqorder".
                jdbc.update("DELETE FROM pm_idx_eqorder WHERE processid = ?", processId);
                jdbc.update("DELETE FROM pm_elastic_indexing_req WHERE processid = ?", processId);
                jdbc.update("DELETE FROM pm_process_translation WHERE processid = ?", processId);
            }
            if (packages.isPackageOpened("elasticqueue")) {
                // Closes the version that the package manager reports for elasticqueue.
                packages.closePackage("elasticqueue", XpdlPackageManager.getInstance().getPackage("elasticqueue").getInternalVersion());
            }
            // Only tasks that were absent before the start are deleted, so a database's own
            // clean-up task is left in place.
            for (Long task : cleanUpTasks(jdbc)) {
                if (!cleanUpTasksBefore.contains(task)) {
                    SpringContext.getBean(ScheduledTaskService.class).deleteScheduledTask(task);
                }
            }
            // Runs after the clean-up, which still needs the program's services.
            listener.contextDestroyed(event);
            elastic.stop();
            System.clearProperty(HomeDirectory.HOME_DIRECTORY);
        }
        // Checked only after contextDestroyed; threads named with the prefix "ElasticQueue" are
        // the queue's reader and writer.
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().startsWith("ElasticQueue")),
                "the queue's reader and writer threads have ended");
    }

    /**
     * Ids of the scheduled tasks whose class is CleanUpElasticQueueHistoryTask.
     */
    private static List<Long> cleanUpTasks(JdbcTemplate jdbc) {
        return jdbc.queryForList("SELECT id FROM pm_scheduled_tasks WHERE class_name = ?", Long.class,
                CleanUpElasticQueueHistoryTask.class.getName());
    }

    private static PGSimpleDataSource database() {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl("jdbc:postgresql://localhost:5432/pwfl");
        dataSource.setUser("pwfl");
        dataSource.setPassword("pwfl");
        return dataSource;
    }

    /**
     * Term query on processDetails.processId; the result is the hits array, which is empty when
     * nothing matches.
     */
    private static JsonNode processDocuments(ElasticStandIn elastic, String processId) throws Exception {
        HttpRequest search = HttpRequest.newBuilder(URI.create("http://localhost:" + elastic.getPort() + "/_search"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"query\":{\"term\":{\"processDetails.processId\":\"" + processId + "\"}}}"))
                .build();
        // The body is parsed without any check of the HTTP status.
        String body = HttpClient.newHttpClient().send(search, HttpResponse.BodyHandlers.ofString()).body();
        return new ObjectMapper().readTree(body).at("/hits/hits");
    }
}

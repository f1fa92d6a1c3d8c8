package com.valdador.pwfl.indexer.workflow.process.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.administration.system.SimulationSystemPropertiesBeanImpl;
import com.valdador.pwfl.cache.guava.GuavaCacheFactory;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.elastic.search.model.ElasticSearchSingleTerm;
import com.valdador.pwfl.elastic.search.model.ElasticSearchSort;
import com.valdador.pwfl.elastic.search.model.ElasticSearchType;
import com.valdador.pwfl.elastic.search.model.ElasticValueSearchModel;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.workflow.converter.impl.SearchQueryConverterImpl;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessDetails;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.scheduledtask.CheckIndicesTask;
import com.valdador.pwfl.indexer.workflow.user.model.UserModel;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import stub.elastic.ElasticStandIn;

/**
 * The process index job through the program's own Elasticsearch client against the stand-in server
 * (started here on a free port, pointed at by config/elastic.properties of a temporary home):
 * documents are indexed (index created with its settings and mapping), searched and counted with
 * the converted query, deleted by process id, and the check-indices task finds the index valid.
 */
class ProcessIndexingStandInTest {

    @TempDir
    static Path home;

    private static String previousHome;
    private static ElasticStandIn server;
    private static AnnotationConfigApplicationContext context;

    @Configuration
    @Import({SpringContext.class, ElasticConfig.class, ElasticClient.class, SearchQueryConverterImpl.class,
            ProcessIndexingRepository.class, ProcessSearchRepository.class, CheckIndicesTask.class})
    static class Config {

        @Bean
        SimulationSystemPropertiesBeanImpl systemPropertiesBean() {
            // defined parameters answer their defaults (Elastic.MaxResultWindow, RequestTimeout, ...)
            return new SimulationSystemPropertiesBeanImpl(null);
        }

        @Bean
        GuavaCacheFactory cacheFactory() {
            return new GuavaCacheFactory();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        server = ElasticStandIn.start(0);
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/elastic.properties"),
                "enabled=true\nhostname=localhost\nport=" + server.getPort() + "\n");
        previousHome = System.setProperty("plusworkflow.home", home.toString());
        context = new AnnotationConfigApplicationContext(Config.class);
    }

    @AfterAll
    static void stop() {
        if (context != null) {
            context.close();
        }
        server.stop();
        if (previousHome == null) {
            System.clearProperty("plusworkflow.home");
        } else {
            System.setProperty("plusworkflow.home", previousHome);
        }
    }

    private static ProcessModel process(String processId, String initiator, long created) {
        return ProcessModel.builder()
                .indexingId(processId)
                .indexingDate(new Date())
                .processDetails(ProcessDetails.builder()
                        .processId(processId)
                        .packageId("Invoices")
                        .processDefId("approval")
                        .packageVersion(1L)
                        .name(Map.of("key", "Invoice approval", "en", "Invoice approval"))
                        .state(ProcessState.RUNNING)
                        .createdDate(new Date(created))
                        .version(1L)
                        .initiator(new UserModel(1L, initiator))
                        .build())
                .headerVariables(Map.of())
                .variableSetVariables(List.of())
                .build();
    }

    private static ElasticSearchModel byInitiator(String userName) {
        ElasticValueSearchModel initiator = ElasticValueSearchModel.builder()
                .name("processDetails.initiator.userName")
                .terms(List.of(ElasticSearchSingleTerm.builder().elasticSearchType(ElasticSearchType.EXACT).value(userName).build()))
                .build();
        return ElasticSearchModel.builder()
                .process(userName == null ? List.of() : List.of(initiator))
                .sorters(List.of(ElasticSearchSort.builder().fieldName("processDetails.createdDate").sortDirection("DESC").position(0).build()))
                .responseFields(List.of())
                .build();
    }

    @Test
    void indexesSearchesDeletesAndChecksTheProcessIndex() throws Exception {
        ProcessIndexingRepository indexing = context.getBean(ProcessIndexingRepository.class);
        ProcessSearchRepository search = context.getBean(ProcessSearchRepository.class);

        indexing.index(List.of(process("proc_1", "admin", 1000L), process("proc_2", "jan", 2000L),
                process("proc_3", "admin", 3000L)), true);

        CountedResult<ProcessModel> admins = search.searchCounted(byInitiator("admin"), 0, 10);
        assertEquals(2, admins.getTotal());
        // newest first
        assertEquals(List.of("proc_3", "proc_1"), admins.getData().stream().map(p -> p.getProcessDetails().getProcessId()).toList());

        indexing.deleteByProcessIds(List.of("proc_3"));
        assertEquals(1, search.count(byInitiator("admin")));
        assertEquals(2, search.count(byInitiator(null)));

        ScheduledTaskResult check = context.getBean(CheckIndicesTask.class)
                .execute(new ProgressHolder(), Logger.getLogger(getClass()));
        assertEquals("All indices (1) have correct configuration", check.getResult());
        assertTrue(check.isSuccess());
    }
}

package com.valdador.pwfl.indexer.workflow.scheduledtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.system.SimulationSystemPropertiesBeanImpl;
import com.valdador.pwfl.cache.guava.GuavaCacheFactory;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.elastic.search.model.ElasticSearchSingleTerm;
import com.valdador.pwfl.elastic.search.model.ElasticSearchType;
import com.valdador.pwfl.elastic.search.model.ElasticValueSearchModel;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityDetails;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivityIndexingRepository;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivitySearchRepository;
import com.valdador.pwfl.indexer.workflow.activity.scheduler.service.impl.ActivitySyncIndexingServiceImpl;
import com.valdador.pwfl.indexer.workflow.converter.impl.SearchQueryConverterImpl;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessDetails;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessIndexingRepository;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessSearchRepository;
import com.valdador.pwfl.indexer.workflow.process.scheduler.service.impl.ProcessSyncIndexingServiceImpl;
import com.valdador.pwfl.indexer.workflow.user.model.UserModel;
import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.process.ProcessState;
import com.valdador.pwfl.workflow.variable.type.VariableType;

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
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.test.util.ReflectionTestUtils;

import stub.elastic.ElasticStandIn;

/**
 * The login change job: ChangeLoginTask starts the Painless update by query of the process and
 * activity repositories on the Elasticsearch stand-in (started here on a free port, pointed at by
 * config/elastic.properties of a temporary home), which runs the scripts; the task ends in success
 * and the indices hold the new login where the old one stood (initiator, assignment, variables).
 */
class ChangeLoginTaskStandInTest {

    @TempDir
    static Path home;

    private static String previousHome;
    private static ElasticStandIn server;
    private static AnnotationConfigApplicationContext context;

    @Configuration
    @Import({SpringContext.class, MessageHelperBean.class, ElasticConfig.class, ElasticClient.class, SearchQueryConverterImpl.class,
            ProcessIndexingRepository.class, ProcessSearchRepository.class, ActivityIndexingRepository.class, ActivitySearchRepository.class})
    static class Config {

        @Bean
        SimulationSystemPropertiesBeanImpl systemPropertiesBean() {
            return new SimulationSystemPropertiesBeanImpl(null);
        }

        @Bean
        GuavaCacheFactory cacheFactory() {
            return new GuavaCacheFactory();
        }

        @Bean
        MessageSource messageSource() {
            ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
            messageSource.setBasenames("com/talrarex/i18n/messages", "messages");
            messageSource.setDefaultEncoding("UTF-8");
            messageSource.setFallbackToSystemLocale(false);
            return messageSource;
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

    private static ProcessDetails details(String processId, String initiator) {
        return ProcessDetails.builder().processId(processId).packageId("Invoices").processDefId("approval").packageVersion(1L)
                .name(Map.of("key", "Invoice approval")).state(ProcessState.RUNNING).createdDate(new Date()).version(1L)
                .initiator(new UserModel(1L, initiator)).build();
    }

    private static ValueModel text(String value) {
        return ValueModel.fromValue(value, VariableType.STRING);
    }

    private static Map<String, ValueModel> header(String login) {
        // a value that only contains the login stays as it is
        return Map.of("approver", text(login), "note", text("by " + login));
    }

    private static ElasticSearchModel byInitiator(String userName) {
        return ElasticSearchModel.builder()
                .process(List.of(ElasticValueSearchModel.builder()
                        .name("processDetails.initiator.userName")
                        .terms(List.of(ElasticSearchSingleTerm.builder().elasticSearchType(ElasticSearchType.EXACT).value(userName).build()))
                        .build()))
                .sorters(List.of())
                .responseFields(List.of())
                .build();
    }

    @Test
    void changesTheLoginInProcessAndActivityIndices() throws Exception {
        ProcessIndexingRepository processIndexing = context.getBean(ProcessIndexingRepository.class);
        ActivityIndexingRepository activityIndexing = context.getBean(ActivityIndexingRepository.class);
        ProcessSearchRepository processSearch = context.getBean(ProcessSearchRepository.class);
        ActivitySearchRepository activitySearch = context.getBean(ActivitySearchRepository.class);
        for (String processId : List.of("login_proc_1", "login_proc_2")) {
            processIndexing.index(List.of(ProcessModel.builder().indexingId(processId).indexingDate(new Date())
                    .processDetails(details(processId, "jkowalski")).headerVariables(header("jkowalski"))
                    .variableSetVariables(List.of(Map.of("reviewer", text("jkowalski")))).build()), true);
            activityIndexing.index(List.of(ActivityModel.builder().indexingId(processId + "_act").indexingDate(new Date())
                    .processDetails(details(processId, "jkowalski")).headerVariables(header("jkowalski")).variableSetVariables(List.of())
                    .activityDetails(ActivityDetails.builder().activityId(processId + "_act").activityDefId("check").version(1L)
                            .assignments(List.of(new UserModel(1L, "jkowalski"))).replacements(List.of()).build())
                    .build()), true);
        }

        ProcessSyncIndexingServiceImpl processes = new ProcessSyncIndexingServiceImpl();
        ReflectionTestUtils.setField(processes, "processIndexingRepository", processIndexing);
        ActivitySyncIndexingServiceImpl activities = new ActivitySyncIndexingServiceImpl();
        ReflectionTestUtils.setField(activities, "activityIndexingRepository", activityIndexing);
        ChangeLoginTask task = new ChangeLoginTask();
        ReflectionTestUtils.setField(task, "elasticClient", context.getBean(ElasticClient.class));
        ReflectionTestUtils.setField(task, "elasticConfig", context.getBean(ElasticConfig.class));
        ReflectionTestUtils.setField(task, "processSyncIndexingService", processes);
        ReflectionTestUtils.setField(task, "activitySyncIndexingService", activities);

        ScheduledTaskResult result = task.execute("jkowalski", "jnowak", Logger.getLogger(getClass()));

        assertTrue(result.isSuccess(), result.getResult());
        assertEquals(0, processSearch.count(byInitiator("jkowalski")));
        assertEquals(0, activitySearch.count(byInitiator("jkowalski")));
        List<ProcessModel> changed = processSearch.search(byInitiator("jnowak"), 0, 10);
        assertEquals(2, changed.size());
        for (ProcessModel process : changed) {
            assertEquals("jnowak", process.getHeaderVariables().get("approver").getTextValue());
            assertEquals("by jkowalski", process.getHeaderVariables().get("note").getTextValue());
            assertEquals("jnowak", process.getVariableSetVariables().get(0).get("reviewer").getTextValue());
        }
        List<ActivityModel> changedActivities = activitySearch.search(byInitiator("jnowak"), 0, 10);
        assertEquals(2, changedActivities.size());
        for (ActivityModel activity : changedActivities) {
            assertEquals("jnowak", activity.getActivityDetails().getAssignments().get(0).getUserName());
            assertEquals("jnowak", activity.getHeaderVariables().get("approver").getTextValue());
        }
    }
}

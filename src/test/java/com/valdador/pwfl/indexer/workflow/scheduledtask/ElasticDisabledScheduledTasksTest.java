/*
 * Runs each indexer scheduled task once with an Elasticsearch configuration loaded from an empty
 * temporary home directory, and checks that every task returns the same disabled-in-properties
 * message. start points the home property at the temporary directory, builds a small Spring
 * context that supplies MessageHelperBean, and loads one ElasticConfig that all runs share. stop
 * closes the context and restores the former property. Each parameterized run creates the task by
 * reflection, injects the shared config and any MessageHelperBean field, and calls its execute
 * method with placeholder arguments.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.indexer.client.config.ElasticConfig;
import com.valdador.pwfl.util.SpringContext;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Without an Elasticsearch server configured (no config/elastic.properties in the home directory,
 * so the connection settings default to disabled) every indexer task ends at once with the
 * "elastic disabled" message and touches neither the index nor the queue (their services are not
 * even set here).
 */
class ElasticDisabledScheduledTasksTest {

    @TempDir
    static Path home;

    /**
     * Holds the value System.setProperty returned, which is null when the property was not set;
     * stop uses it to restore or clear the property so later tests in the same JVM see the home
     * they started with.
     */
    private static String previousHome;
    private static AnnotationConfigApplicationContext context;
    private static ElasticConfig elasticConfig;

    @Configuration
    @Import({SpringContext.class, MessageHelperBean.class})
    static class Config {

        @Bean
        MessageSource messageSource() {
            ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
            // the bundles of the program's messageSource (spring/applicationContext.xml)
            messageSource.setBasenames("com/talrarex/i18n/messages", "messages");
            messageSource.setDefaultEncoding("UTF-8");
            // With fallback off, a lookup that has no bundle for its locale uses the base bundle,
            // whatever the JVM's default locale is.
            messageSource.setFallbackToSystemLocale(false);
            return messageSource;
        }
    }

    @BeforeAll
    static void start() {
        previousHome = System.setProperty("plusworkflow.home", home.toString());
        context = new AnnotationConfigApplicationContext(Config.class);
        // ElasticConfig is created only after the home property points at the empty directory, so
        // reloadProperties has no file to read.
        elasticConfig = new ElasticConfig();
        elasticConfig.reloadProperties();
    }

    @AfterAll
    static void stop() {
        context.close();
        if (previousHome == null) {
            System.clearProperty("plusworkflow.home");
        } else {
            System.setProperty("plusworkflow.home", previousHome);
        }
    }

    /**
     * Each class listed here becomes one run of the parameterized test, eleven in all; a task that
     * is not listed is not checked.
     */
    static Stream<Class<?>> tasks() {
        return Stream.of(ChangeLoginTask.class, CheckIndicesTask.class, CleanUpElasticQueueHistoryTask.class,
                CleanupDeletedDocumentsByProcessDefsTask.class, CleanupDeletedDocumentsByViewTask.class, DeleteIndicesTask.class,
                IndexMissingProcessesAndActivitiesTask.class, IndexProcessesAndActivitiesByViewTask.class,
                IndexProcessesAndActivitiesTask.class, IndexSelectedProcessesAndActivitiesTask.class, UpdateKeywordExtraFieldTask.class);
    }

    @ParameterizedTest
    @MethodSource("tasks")
    void taskStopsWithElasticDisabledMessage(Class<?> taskClass) throws Exception {
        // Each task needs a no-argument constructor; if it has none, newInstance throws and that
        // run fails.
        Object task = taskClass.getDeclaredConstructor().newInstance();
        // setField throws if no field named elasticConfig is found, so every listed task must
        // declare or inherit one.
        ReflectionTestUtils.setField(task, "elasticConfig", elasticConfig);
        // Only fields declared by the task class itself are searched, and they are matched by
        // type, so a MessageHelperBean field of any name is filled from the context.
        Arrays.stream(taskClass.getDeclaredFields())
                .filter(field -> field.getType() == MessageHelperBean.class)
                .forEach(field -> ReflectionTestUtils.setField(task, field.getName(), context.getBean(MessageHelperBean.class)));
        // getMethods also returns inherited public methods; orElseThrow fails the run when no
        // public execute exists.
        Method execute = Arrays.stream(taskClass.getMethods())
                .filter(method -> method.getName().equals("execute"))
                .findFirst()
                .orElseThrow();
        // An int parameter gets 7, because invoke cannot unbox null into a primitive; every other
        // parameter gets null. For example, execute(int, String) is called with (7, null).
        Object[] arguments = Arrays.stream(execute.getParameterTypes())
                .map(type -> type == int.class ? (Object) 7 : null)
                .toArray();

        // An exception thrown inside execute reaches the test wrapped in InvocationTargetException
        // and fails the run; the cast requires execute to return a ScheduledTaskResult.
        ScheduledTaskResult result = (ScheduledTaskResult) execute.invoke(task, arguments);

        // whether the run counts as failed differs from task to task; the message is the same
        assertEquals(context.getBean(MessageHelperBean.class).getMessage("elastic_disabled_in_properties_error"), result.getResult());
    }
}

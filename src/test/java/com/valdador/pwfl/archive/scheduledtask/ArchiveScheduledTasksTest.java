/*
 * Builds the definition of each archive scheduled task by handing the task's definition method to
 * a fresh builder, then checks the id, cancelability, and the type, optionality and default of
 * each parameter. The synchronization task is also run with a blank definition id and an empty id
 * array. Its logger is a subclass that collects info messages, so the test can check that the task
 * stops with exactly one message.
 */
package com.valdador.pwfl.archive.scheduledtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinition;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.scheduledtasks.SynchronizeProcessIndexesScheduledTask;
import com.valdador.pwfl.translation.EmptyTranslator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

/**
 * The archive's scheduled tasks as the scheduled task registry builds them from their @Define
 * methods (id, parameters and their types and defaults), and the synchronization task's stop
 * when it is given nothing to do.
 */
class ArchiveScheduledTasksTest {

    /**
     * Each call gets its own builder with the empty translator; the consumer, a bound method
     * reference such as new GenerateDocumentGuid()::definition, declares the task's id and
     * parameters on it before create() turns them into the definition.
     */
    private static ScheduledTaskDefinition define(Consumer<ScheduledTaskDefinitionBuilder> define) {
        ScheduledTaskDefinitionBuilder builder = new ScheduledTaskDefinitionBuilder(EmptyTranslator.INSTANCE);
        define.accept(builder);
        return builder.create();
    }

    @Test
    void generateDocumentGuidTakesTheDocumentClassId() {
        // Each test makes a new task object, so no definition state is shared between tests.
        ScheduledTaskDefinition definition = define(new GenerateDocumentGuid()::definition);
        assertEquals("generate-document-guid", definition.getId());
        assertTrue(definition.isCancelable());
        assertEquals(Types.INTEGER, definition.getParameter("documentclassid").getType());
    }

    @Test
    void indexExistingDocumentsHasOptionalMaskAndForceRecreateOffByDefault() {
        ScheduledTaskDefinition definition = define(new IndexExistingDocuments()::definition);
        assertEquals("index-existing-documents-task-id", definition.getId());
        // documentclassid is required, while documentmask is optional with the empty string as its
        // default.
        assertFalse(definition.getParameter("documentclassid").isOptional());
        ParameterDefinition<?> mask = definition.getParameter("documentmask");
        assertTrue(mask.isOptional());
        assertEquals("", mask.getDefaultValue());
        // getDefaultValue returns an Object, so the default is compared with Boolean.FALSE by
        // equals.
        assertEquals(Boolean.FALSE, definition.getParameter("forceRecreate").getDefaultValue());
    }

    @Test
    void indexAllExistingDocumentsDoesNotRecreateByDefault() {
        ScheduledTaskDefinition definition = define(new IndexAllExistingDocuments()::definition);
        assertEquals("index-all-existing-documents-task-id", definition.getId());
        assertEquals(Types.BOOLEAN, definition.getParameter("forceRecreate").getType());
        assertEquals(Boolean.FALSE, definition.getParameter("forceRecreate").getDefaultValue());
    }

    @Test
    void reorganizeDirectoriesTakesClassDateTimeAndFailedFlag() {
        ScheduledTaskDefinition definition = define(new ReorganizeDirectories()::definition);
        // This task's parameter names use hyphens, unlike the camel-case and single-word names of
        // the other tasks, and each must be looked up exactly as spelled.
        assertEquals("directory-reorganization-scheduled-task", definition.getId());
        assertEquals(Types.STRING, definition.getParameter("document-class").getType());
        assertEquals(Types.DATE, definition.getParameter("create-date").getType());
        assertEquals(Types.INTEGER, definition.getParameter("time").getType());
        assertEquals(Types.BOOLEAN, definition.getParameter("reorganize-failed").getType());
    }

    @Test
    void synchronizeProcessIndexesStopsWithoutProcessesAndTakesAnArrayOfIds() {
        ScheduledTaskDefinition definition = define(new SynchronizeProcessIndexesScheduledTask()::definition);
        assertEquals("synchronize-process-indexes-scheduled-task", definition.getId());
        // The process id parameter takes several values.
        assertTrue(definition.getParameter("processids").isArray());

        // Collects only what the task passes to info.
        List<Object> messages = new ArrayList<>();
        // An anonymous subclass of the log4j Logger that overrides only info(Object), so messages
        // at other levels would not be recorded here.
        Logger logger = new Logger("sync-test") {
            @Override
            public void info(Object message) {
                messages.add(message);
            }
        };
        // no definition id and no process ids: nothing is touched (the task's services are not
        // even set here), the task only says so
        new SynchronizeProcessIndexesScheduledTask().execute(" ", new String[0], logger);
        // Exactly one info message is expected, equal to this text.
        assertEquals(List.of("No processes to synchronize provided. Aborting scheduled task"), messages);
    }
}

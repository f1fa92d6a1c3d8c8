/*
 * Builds ScheduledTask components by hand from a definition and an execute method found by
 * reflection, then invokes them. define gives a cancelable definition with an optional string
 * label and an integer times that defaults to 2. parameters wraps values as Arguments against that
 * definition and leaves label out when it is null. The run objects, a CancelationHandler and a
 * ProgressHolder, are passed in a different order from execute's declaration, so they must be
 * matched by type. The tests check the results, progress, cancelation, the info description, and
 * that an exception from execute surfaces unchanged.
 */
package com.valdador.pwfl.administration.scheduledtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.scheduledtask.context.CancelationHandler;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.component.Argument;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.EmptyTranslator;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A scheduled task component as the evaluator runs it: the definition built in the task's define
 * method, its execute method called with the stored parameters (by @Param id) and the run's
 * objects (by type), an optional parameter left empty passed as null, and a task failure rethrown.
 */
class ScheduledTaskTest {

    public static class CountingTask {
        public String execute(@Param("label") String label, @Param("times") Long times, ProgressHolder progress,
                CancelationHandler cancelation) {
            // Checked first, so a canceled run returns without touching progress.
            if (cancelation.isCanceled()) {
                return "canceled";
            }
            progress.setProgress(1);
            // A missing label prints as "none", giving "none x2" when times is 2.
            return label == null ? "none x" + times : label + " x" + times;
        }
    }

    public static class FailingTask {
        public void execute() {
            throw new IllegalStateException("task failed");
        }
    }

    private static ScheduledTaskDefinition define() {
        return new ScheduledTaskDefinitionBuilder(EmptyTranslator.INSTANCE)
                .id("counting-task")
                .name("counting-task-name")
                .cancelable()
                .parameter().id("label").type(Types.STRING).optional().create()
                .parameter().id("times").type(Types.INTEGER).defaultValue(2).create()
                .create();
    }

    /**
     * getMethods lists public methods, inherited ones included. The first method named execute is
     * taken, and NoSuchMethodException results if there is none.
     */
    private static ScheduledTask<Object> task(Object instance) throws NoSuchMethodException {
        for (java.lang.reflect.Method method : instance.getClass().getMethods()) {
            if ("execute".equals(method.getName())) {
                return new ScheduledTask<>(define(), method, instance);
            }
        }
        throw new NoSuchMethodException("execute");
    }

    /**
     * Leaving label out, rather than wrapping null, is what makes the optional parameter arrive at
     * execute as null.
     */
    private static Parameters parameters(ScheduledTaskDefinition definition, String label, Long times) {
        List<Argument> arguments = new ArrayList<>();
        if (label != null) {
            arguments.add(Argument.wrap(label, definition.getParameter("label")));
        }
        arguments.add(Argument.wrap(times, definition.getParameter("times")));
        return new Parameters(arguments);
    }

    @Test
    void runsExecuteWithParametersByIdAndRunObjectsByType() throws Exception {
        ScheduledTask<Object> task = task(new CountingTask());
        ProgressHolder progress = new ProgressHolder();

        // The task is passed where a definition is expected, so its parameters are looked up on
        // the task itself. The run objects list cancelation first, although execute declares
        // progress first.
        Object result = task.invokeWithResult(parameters(task, "backup", 3L),
                new Object[] {new CancelationHandler(), progress});

        // A label of "backup" and times of 3 give "backup x3".
        assertEquals("backup x3", result);
        assertEquals(1d, progress.getProgress());
        assertTrue(task.isCancelable());
        assertEquals(CountingTask.class, task.getDeclaringClass());
    }

    @Test
    void passesNullForAnOptionalParameterWithoutValueAndSeesCancelation() throws Exception {
        ScheduledTask<Object> task = task(new CountingTask());
        CancelationHandler cancelation = new CancelationHandler();

        assertEquals("none x2", task.invokeWithResult(parameters(task, null, 2L),
                new Object[] {cancelation, new ProgressHolder()}));

        cancelation.setCanceled();
        // The arguments are the same as before, but after setCanceled the early return answers
        // "canceled".
        assertEquals("canceled", task.invokeWithResult(parameters(task, null, 2L),
                new Object[] {cancelation, new ProgressHolder()}));
    }

    @Test
    void listsTheComponentWithItsParametersAndRethrowsTaskFailure() throws Exception {
        ScheduledTaskMethodDto info = task(new CountingTask()).info();
        assertEquals(CountingTask.class.getName(), info.getClassName());
        assertEquals("execute", info.getName());
        // The parameters follow definition order: label first, then times.
        assertEquals(2, info.getParameters().size());
        ScheduledTaskMethodDto.Parameter label = info.getParameters().get(0);
        assertEquals("label", label.getComponentParameterId());
        assertTrue(label.getIsOptional());
        assertNull(label.getDefaultValue());
        ScheduledTaskMethodDto.Parameter times = info.getParameters().get(1);
        assertFalse(times.getIsOptional());
        // The default was given as the int 2 and comes back as the Long 2L.
        assertEquals(2L, times.getDefaultValue());

        ScheduledTask<Object> failing = task(new FailingTask());
        IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> failing.invokeWithResult(new Parameters(new ArrayList<>()), new Object[0]));
        assertEquals("task failed", failure.getMessage());
    }
}

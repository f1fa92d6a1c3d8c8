package com.valdador.pwfl.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.core.PlusworkflowStartupHook;
import com.valdador.pwfl.core.PlusworkflowStartupHookAdapter;
import com.valdador.pwfl.core.PlusworkflowStartupHookProcessor;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.hook.exception.HookExecutorException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.Ordered;

/**
 * The startup hooks as the listener runs them: HookRegistry.invoke(PlusworkflowStartupHook.class)
 * .startup() runs every @Hook bean in order; a failing hook stops the start; a hook bean without
 * @Hook is refused when the registry is built.
 */
class HookRegistryTest {

    static final List<String> calls = new ArrayList<>();

    @Hook
    static class SecondHook extends PlusworkflowStartupHookAdapter {
        @Override
        public void startup() {
            calls.add("second");
        }
    }

    // ordered as the project's hooks are (TranslatorsRegistration): by the Ordered interface
    @Hook
    static class FirstHook extends PlusworkflowStartupHookAdapter implements Ordered {
        @Override
        public int getOrder() {
            return Ordered.HIGHEST_PRECEDENCE;
        }

        @Override
        public void startup() {
            calls.add("first");
        }
    }

    @Hook
    static class FailingHook extends PlusworkflowStartupHookAdapter {
        @Override
        public void startup() {
            throw new IllegalStateException("no database");
        }
    }

    static class UnmarkedHook implements PlusworkflowStartupHook {
        @Override
        public void startup() {
        }
    }

    @Test
    void startupRunsEveryHookInOrder() {
        calls.clear();
        // registered second, run first
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                HookRegistry.class, PlusworkflowStartupHookProcessor.class, SecondHook.class, FirstHook.class)) {
            context.getBean(HookRegistry.class).invoke(PlusworkflowStartupHook.class).startup();
        }
        assertEquals(List.of("first", "second"), calls);
    }

    @Test
    void aFailingHookStopsTheStartAndAnUnmarkedHookIsRefused() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                HookRegistry.class, PlusworkflowStartupHookProcessor.class, FailingHook.class)) {
            PlusworkflowStartupHook hooks = context.getBean(HookRegistry.class).invoke(PlusworkflowStartupHook.class);
            assertThrows(HookExecutorException.class, hooks::startup);
        }
        assertThrows(BeanCreationException.class, () -> new AnnotationConfigApplicationContext(
                HookRegistry.class, PlusworkflowStartupHookProcessor.class, UnmarkedHook.class));
    }
}

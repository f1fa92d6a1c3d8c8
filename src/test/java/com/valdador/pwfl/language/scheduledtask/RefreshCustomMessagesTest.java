/*
 * Builds the RefreshCustomMessages scheduled task through BuilderScheduledTaskDefinitionStyle,
 * then checks through I18NCustom that a custom Polish properties file in a temporary directory is
 * read again each time the task runs, and not in between. NoMessages gives the definition style a
 * translator registry that answers every lookup with EmptyTranslator. The test writes a value,
 * runs the task and reads it back; it then overwrites the file, reads without running the task,
 * and finally runs the task again and reads once more.
 */
package com.valdador.pwfl.language.scheduledtask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.administration.scheduledtask.BuilderScheduledTaskDefinitionStyle;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.translation.EmptyTranslator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorRegistration;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.translation.TranslatorScope;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The scheduled task reloading the deployment's custom messages, registered and run as the
 * scheduled task registry does: a changed custom_LANG.properties is seen only after the task ran.
 */
class RefreshCustomMessagesTest {

    @TempDir
    Path bundleDir;

    @Test
    void reloadsChangedCustomMessagesWhenRun() throws Exception {
        BuilderScheduledTaskDefinitionStyle style = new BuilderScheduledTaskDefinitionStyle();
        // The style is created without Spring, so its translators field is filled by reflection;
        // without it the definition could not be built.
        ReflectionTestUtils.setField(style, "translators", new NoMessages());
        // create returns a list of task definitions and the first is used; the anonymous factory
        // calls the no-argument constructor through BeanUtils, so the task gets no injected
        // dependencies.
        ScheduledTask<?> task = (ScheduledTask<?>) style.create(RefreshCustomMessages.class,
                new com.valdador.pwfl.component.support.InstanceFactory() {
                    public <T> T createInstance(Class<T> clazz) {
                        return org.springframework.beans.BeanUtils.instantiateClass(clazz);
                    }
                }).get(0);
        assertEquals("refresh-custom-messages-scheduled-task", task.getId());

        // I18NCustom is pointed at the temporary directory before the first file is written; each
        // new I18NCustom afterwards reads from there.
        I18NCustom.initialize(bundleDir.toString());
        write("Wniosek");
        // The task takes no parameters, so it gets empty Parameters and an empty argument array.
        task.invokeWithResult(new Parameters(Collections.emptyList()), new Object[0]);
        assertEquals("Wniosek", new I18NCustom(new Locale("pl")).getString("order.name"));

        write("Zamowienie");
        // The file has changed on disk but the task has not run, so the first value is still
        // returned.
        assertEquals("Wniosek", new I18NCustom(new Locale("pl")).getString("order.name"));

        task.invokeWithResult(new Parameters(Collections.emptyList()), new Object[0]);
        assertEquals("Zamowienie", new I18NCustom(new Locale("pl")).getString("order.name"));
    }

    private void write(String value) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("order.name", value);
        // Both values are plain ASCII, so the file holds the same bytes in ISO-8859-1 as it would
        // in UTF-8.
        try (Writer writer = Files.newBufferedWriter(bundleDir.resolve("custom_pl.properties"), StandardCharsets.ISO_8859_1)) {
            properties.store(writer, null);
        }
    }

    /**
     * Nothing in this test registers a translator, so register throws; if the task tried to
     * register one, the test would fail.
     */
    private static final class NoMessages implements TranslatorRegistry {
        public TranslatorRegistration register(String name, Translator translator, TranslatorScope scope) {
            throw new UnsupportedOperationException();
        }

        public Translator get(String name) {
            return EmptyTranslator.INSTANCE;
        }

        public Translator get(String name, TranslatorScope scope) {
            return EmptyTranslator.INSTANCE;
        }

        public List<Translator> getAll(TranslatorScope scope) {
            return List.of(EmptyTranslator.INSTANCE);
        }

        public Map<String, Translator> getAllByName(TranslatorScope scope) {
            // The answers are independent of each other: getAllByName returns an empty map while
            // getAll returns one translator.
            return Map.of();
        }

        public Translator forClass(Class<?> clazz) {
            return EmptyTranslator.INSTANCE;
        }
    }
}

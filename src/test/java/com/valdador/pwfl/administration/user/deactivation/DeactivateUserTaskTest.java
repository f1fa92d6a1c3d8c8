/*
 * Builds DeactivateUserTask as a component through BuilderScheduledTaskDefinitionStyle. The style
 * gets a translator registry that always returns the empty translator and an instance factory
 * built on BeanUtils. The resulting component is checked for its id, its file parameter and its
 * info description. convertToDeactivationParamDto is then given an in-memory ComponentFile holding
 * the JSON below, and a JSON array, which is no deactivation, must fail.
 */
package com.valdador.pwfl.administration.user.deactivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.scheduledtask.BuilderScheduledTaskDefinitionStyle;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.customfile.ComponentFile;
import com.valdador.pwfl.translation.EmptyTranslator;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.TranslatorRegistration;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.translation.TranslatorScope;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The user deactivation task as the program registers it (the scheduled task definition style
 * builds the component from the task's define method) and the deactivation file it reads.
 */
class DeactivateUserTaskTest {

    /**
     * Describes a deactivation: the user to deactivate, who takes over each kind of item, a skip
     * flag, one extra transfer, and a process tree of package, role and activity with its
     * assignments. performConcurrently is absent.
     */
    private static final String FILE = "{\"userName\":\"jkowalski\",\"delegationUser\":\"anowak\","
            + "\"viewUser\":\"anowak\",\"reportUser\":\"anowak\",\"notificationUser\":\"anowak\","
            + "\"otherActivitiesUser\":\"admin\",\"favouriteSetsUser\":\"anowak\",\"skipSubstitutions\":true,"
            + "\"extraTransfers\":[{\"id\":\"dashboardDeactivationHook\",\"value\":\"anowak\"}],"
            + "\"processes\":[{\"packageId\":\"orders\",\"processDefId\":\"orders_order\",\"name\":\"Order\","
            + "\"children\":[{\"id\":\"clerk\",\"name\":\"Clerk\",\"children\":[{\"activityDefId\":\"accept\","
            + "\"name\":\"Accept\",\"assigned\":true,\"group\":false,\"assignments\":[\"anowak\",\"pwisniewski\"]}]}]}]}";

    @Test
    void isRegisteredAsAScheduledTaskWithItsFileParameter() {
        BuilderScheduledTaskDefinitionStyle style = new BuilderScheduledTaskDefinitionStyle();
        // The style resolves names through this registry.
        ReflectionTestUtils.setField(style, "translators", new OneTranslator());
        InstanceFactory instances = new InstanceFactory() {
            @Override
            public <T> T createInstance(Class<T> clazz) {
                // instantiateClass calls the class's no-argument constructor.
                return org.springframework.beans.BeanUtils.instantiateClass(clazz);
            }
        };

        // The style accepts the task class but not an unrelated class such as String.
        assertTrue(style.supports(DeactivateUserTask.class));
        assertFalse(style.supports(String.class));
        // Exactly one component is expected for the task class.
        List<WorkflowComponent> components = style.create(DeactivateUserTask.class, instances);

        assertEquals(1, components.size());
        ScheduledTask<?> task = (ScheduledTask<?>) components.get(0);
        assertEquals("deactivate-user-task", task.getId());
        // The file arrives as a FILE parameter named deactivationDtoFile, which info also lists
        // first.
        assertEquals(Types.FILE, task.getParameter("deactivationDtoFile").getType());
        ScheduledTaskMethodDto info = task.info();
        assertEquals(DeactivateUserTask.class.getName(), info.getClassName());
        assertEquals("execute", info.getName());
        assertEquals("deactivationDtoFile", info.getParameters().get(0).getComponentParameterId());
    }

    @Test
    void readsTheDeactivationFile() {
        DeactivationParamDto dto = new DeactivateUserTask().convertToDeactivationParamDto(file(FILE));

        assertEquals("jkowalski", dto.getUserName());
        assertEquals("admin", dto.getOtherActivitiesUser());
        assertTrue(dto.getSkipSubstitutions());
        // The field is absent from the JSON, so it reads as false.
        assertFalse(dto.getPerformConcurrently());
        assertEquals("anowak", dto.getExtraTransfers().get(0).getValue());
        // Walks from the process to its role child and then to the accept activity.
        ActivityTypeParamDto activity = dto.getProcesses().get(0).getChildren().get(0).getChildren().get(0);
        assertTrue(activity.isAssigned());
        assertEquals(List.of("anowak", "pwisniewski"), activity.getAssignments());
    }

    @Test
    void rejectsAFileThatIsNoDeactivation() {
        // Any exception type is accepted; the test only requires that an array is refused.
        assertThrows(Exception.class, () -> new DeactivateUserTask().convertToDeactivationParamDto(file("[1, 2]")));
    }

    /**
     * Each openInputStream call returns a fresh stream over the same bytes, so the file can be
     * read more than once.
     */
    private static ComponentFile file(String content) {
        return new ComponentFile() {
            @Override
            public String getFileName() {
                return "deactivation.json";
            }

            @Override
            public InputStream openInputStream() {
                return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
            }
        };
    }

    /**
     * Registry giving every class the empty translator (names stay message keys).
     */
    private static final class OneTranslator implements TranslatorRegistry {
        public TranslatorRegistration register(String name, Translator translator, TranslatorScope scope) {
            // Registration is not needed here, so it throws.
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
            // Returns no translators by name; the other lookups all return
            // EmptyTranslator.INSTANCE.
            return Map.of();
        }

        public Translator forClass(Class<?> clazz) {
            return EmptyTranslator.INSTANCE;
        }
    }
}

/*
 * Passes a builder with a translator that translates nothing to the task's definition method, then
 * checks what the builder produces. The definition must have the expected id, be cancelable, and
 * have a period parameter of integer type whose default is held as a Long.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.scheduledTask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinition;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.EmptyTranslator;

import org.junit.jupiter.api.Test;

/**
 * The task's definition as the scheduled task registry builds it from its @Define method.
 */
class CollectMostUsedStatisticScheduledTaskTest {

    @Test
    void definitionHasThePeriodParameterWithItsDefault() {
        ScheduledTaskDefinitionBuilder builder = new ScheduledTaskDefinitionBuilder(EmptyTranslator.INSTANCE);
        // definition only fills the builder; create then produces the definition from what was
        // set.
        new CollectMostUsedStatisticScheduledTask().definition(builder);

        ScheduledTaskDefinition definition = builder.create();

        assertEquals("collect_most_used_statistics_scheduled_task", definition.getId());
        assertTrue(definition.isCancelable());
        ParameterDefinition<?> period = definition.getParameter("period");
        assertEquals(Types.INTEGER, period.getType());
        // the default 31 is converted to the parameter's type
        assertEquals(31L, period.getDefaultValue());
    }
}

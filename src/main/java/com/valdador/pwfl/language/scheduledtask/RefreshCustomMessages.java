/*
 * Declares a scheduled task: the definition method gives the builder an id, a name and a
 * description string, and execute reloads custom messages through the static AbstractI18N refresh.
 */
package com.valdador.pwfl.language.scheduledtask;

import com.talrarex.i18n.AbstractI18N;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.component.annotation.Define;

@ScheduledTask
public class RefreshCustomMessages {
    
    @Define
    public void definition(ScheduledTaskDefinitionBuilder builder) {
        builder.id("refresh-custom-messages-scheduled-task")
                .name("refresh-custom-messages-task-name")
                .description("refresh-custom-messages-task-description")
                .create();
    }
    
    /**
     * Takes no arguments and keeps no state, so each run only triggers the global refresh.
     */
    public void execute(){
        AbstractI18N.refresh();
    }
}

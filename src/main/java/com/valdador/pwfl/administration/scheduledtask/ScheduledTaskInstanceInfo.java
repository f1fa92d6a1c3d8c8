package com.valdador.pwfl.administration.scheduledtask;

import lombok.Getter;
import lombok.Setter;

/**
 * The stored scheduled task a run belongs to: its id, name, description and active flag.
 */
@Getter
@Setter
public class ScheduledTaskInstanceInfo {

    private Long id;
    private String name;
    private String description;
    private Boolean active;
}

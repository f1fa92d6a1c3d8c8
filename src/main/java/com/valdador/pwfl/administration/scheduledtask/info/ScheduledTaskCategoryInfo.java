package com.valdador.pwfl.administration.scheduledtask.info;

import lombok.Builder;
import lombok.Getter;

/**
 * The category a scheduled task is filed under.
 */
@Getter
@Builder
public class ScheduledTaskCategoryInfo {

    private final Long id;
    private final String name;
}

package com.valdador.pwfl.archive;

/**
 * An activity of a process, by ids.
 */
public record ProcessActivity(String processId, String activityId) {
}

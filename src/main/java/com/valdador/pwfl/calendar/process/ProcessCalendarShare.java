package com.valdador.pwfl.calendar.process;

import lombok.Builder;
import lombok.Data;

/**
 * Represents process calendar sharing
 */
@Data
@Builder
public class ProcessCalendarShare {
    /**
     * Unique id
     */
    private Long id;
    /**
     * Id of calendar which is shared
     */
    private long calendarId;
    /**
     * User name which the calendar is shared with
     */
    private String userName;
    /**
     * Groups name of users which the calendar is shared with
     */
    private String groupName;
}

package com.valdador.pwfl.calendar.view;

import lombok.Builder;
import lombok.Data;

/**
 * Represents view calendar sharing
 */
@Data
@Builder
public class ViewCalendarShare {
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

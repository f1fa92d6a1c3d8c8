package com.valdador.pwfl.calendar.external;

import lombok.Builder;
import lombok.Data;

/**
 * Represents external calendar sharing
 */
@Data
@Builder
public class ExternalCalendarShare {
    /**
     * Unique ID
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

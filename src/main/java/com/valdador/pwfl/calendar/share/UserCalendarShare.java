/*
 * Data holder for a user calendar share: calendar id, optional share id, user or group name, and a
 * permission level.
 */
package com.valdador.pwfl.calendar.share;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class UserCalendarShare {

    private Long id;
    private long calendarId;
    private String userName;
    private String groupName;
    private UserCalendarSharePermissionLevel permissionLevel;
}

/*
 * Holds one calendar share as plain data, naming the target user or group as strings. The
 * package-private all-args constructor carries ConstructorProperties names for its parameters.
 */
package com.valdador.pwfl.calendar.user;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"id", "calendarId", "userName", "groupName",
    "permissionLevel"})))
@Data
public class UserCalendarShare {
    private Long id;
    private long calendarId;
    private String userName;
    private String groupName;
    private UserCalendarSharePermissionLevel permissionLevel;
}

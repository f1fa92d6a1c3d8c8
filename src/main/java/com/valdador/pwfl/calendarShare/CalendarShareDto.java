/*
 * Carries one calendar share between layers: its id, the owner's id, the id of the resource it is
 * shared with, and whether that resource is a group.
 */
package com.valdador.pwfl.calendarShare;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties({"id", "ownerId", "shareResourceId", "isGroup"})))
public class CalendarShareDto {
    private Long id;

    private String ownerId;

    private String shareResourceId;

    private Boolean isGroup;
}

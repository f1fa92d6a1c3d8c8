package com.valdador.pwfl.calendar.resource.share;

import lombok.Builder;
import lombok.Data;

/**
 * Share of a calendar resource or resource group with a user or a user group; one of each pair is
 * set.
 */
@Data
@Builder
public class CalendarResourceShare {
    private Long id;
    private String username;
    private String group;
    private Long resourceId;
    private Long resourceGroupId;
}

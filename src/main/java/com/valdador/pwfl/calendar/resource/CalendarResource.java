package com.valdador.pwfl.calendar.resource;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

/**
 * Represents calendar resource
 */
@AllArgsConstructor
@Data
@Builder
public class CalendarResource {
    /**
     * Unique ID
     */
    private Long id;
    /**
     * Resource name
     */
    private String name;
    /**
     * Resource description
     */
    private String description;
    /**
     * ID of group resource
     */
    private Long resourceGroupId;
    /**
     * Translated name
     */
    private String translatedName;
    /**
     * Translated description
     */
    private String translatedDescription;
    /**
     * Option if resource can be assigned to multiple events at the same time
     */
    private CalendarResourceOverlappingEventsOptions allowOverlappingEvents;
    /**
     * Option if resource can be allocated
     */
    private boolean inactive;

    /**
     * Creates a resource holding only its ID. Other references stay null and inactive is false, so
     * the result is only fit to refer to an existing resource. The builder relies on the all-args
     * constructor instead.
     */
    public CalendarResource(Long id) {
        this.id = id;
    }
}

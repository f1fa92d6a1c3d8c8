/*
 * Embeddable pair of a calendar number and its calendar type, stored as one element of a calendar
 * set's calendar list; the type is saved by its enum constant name.
 */
package com.valdador.pwfl.calendar.calendarSet;

import com.valdador.pwfl.calendar.CalendarType;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Embeddable
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
class CalendarEntityId {

    @Column(nullable = false)
    private Long id;

    /**
     * Because the column holds the constant's name, renaming a CalendarType constant leaves
     * already stored rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "calendar_type", nullable = false)
    private CalendarType calendarType;
}

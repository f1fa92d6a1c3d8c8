/*
 * Maps the four supported repeat units to RFC 5545 frequencies and back.
 */
package com.valdador.pwfl.calendar.event;

import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.dmfs.rfc5545.recur.Freq;

@AllArgsConstructor
@Getter
public enum RepeatEveryType {

    DAY(Freq.DAILY),
    WEEK(Freq.WEEKLY),
    MONTH(Freq.MONTHLY),
    YEAR(Freq.YEARLY);

    private final Freq value;

    /**
     * Does a linear search for the constant with the given frequency; an unmapped frequency such
     * as HOURLY, or null, throws IllegalArgumentException.
     */
    public static RepeatEveryType fromValue(Freq value) {
        return Stream.of(values())
                .filter(type -> type.value.equals(value))
                .findFirst()
                .orElseThrow(IllegalArgumentException::new);
    }

}

/*
 * Log rollover periods, each with an integer order; getAscending lists them sorted by that order.
 */
package com.talrarex.util.logger;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * Enum reprezentujący częstotliwości zmiany nazwy logów.
 */
public enum CheckPeriod {

    /**
     * Order -1 puts this constant first in getAscending.
     */
    TOP_OF_TROUBLE(-1),
    TOP_OF_MINUTE(0),
    TOP_OF_HOUR(1),
    HALF_DAY(2),
    TOP_OF_DAY(3),
    TOP_OF_WEEK(4),
    TOP_OF_MONTH(5);

    @Getter
    private Integer order;

    public static List<CheckPeriod> getAscending() {
        List<CheckPeriod> values = Arrays.asList(values());
        // The orders rise in declaration order, so the sorted result matches values().
        values.sort((period1, period2) -> period1.getOrder().compareTo(period2.getOrder()));
        return values;
    }


    @ConstructorProperties("order")
    CheckPeriod(Integer order) {
        this.order = order;
    }

}

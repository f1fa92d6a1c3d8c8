/*
 * Immutable carrier of repeat-rule settings; both int fields are primitives, so they cannot be
 * null.
 */
package com.valdador.pwfl.calendar.event;

import java.util.List;

public record RruleDetailsDto(
        int repeatEveryNumber,
        RepeatEveryType repeatEveryType,
        List<String> weekdays,
        RepeatUntilType repeatUntilType,
        String repeatUntilDay,
        int repeatUntilAfter
) {

}

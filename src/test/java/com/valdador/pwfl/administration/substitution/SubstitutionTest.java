package com.valdador.pwfl.administration.substitution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.Test;

/**
 * The substitution period: a finish date without a time covers the whole day, while a date with
 * a time (or the exact form used when a substitution is cut short) is kept as given.
 */
class SubstitutionTest {

    @Test
    void finishDayWithoutTimeLastsTheWholeDay() {
        Substitution substitution = new Substitution();
        substitution.setStartDate(new LocalDateTime(2026, 3, 2, 8, 0));
        substitution.setFinishDate(new LocalDateTime(2026, 3, 6, 0, 0));

        assertEquals(new LocalDateTime(2026, 3, 6, 23, 59, 59, 999), substitution.getFinishDate());
        assertEquals(new LocalDateTime(2026, 3, 2, 8, 0), substitution.getStartDate());
        assertEquals(new LocalDateTime(2026, 3, 2, 8, 0).toDateTime().getMillis(), substitution.getLStartDate());
    }

    @Test
    void exactFinishAndOpenEnd() {
        Substitution substitution = new Substitution();
        substitution.setFinishDate(new LocalDateTime(2026, 3, 6, 0, 0), false);
        assertEquals(new LocalDateTime(2026, 3, 6, 0, 0), substitution.getFinishDate());

        substitution.setFinishDate(new LocalDateTime(2026, 3, 6, 15, 30));
        assertEquals(new LocalDateTime(2026, 3, 6, 15, 30), substitution.getFinishDate());

        substitution.setFinishDate(null);
        assertNull(substitution.getFinishDate());
        assertNull(substitution.getLFinishDate());
    }
}

package com.valdador.pwfl.core.type;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.Test;

/**
 * Names and conversions of the value types that functions, components and variables rest on.
 */
class TypesTest {

    @Test
    void typesAreFoundByNameInAnyCaseAndByJavaClass() {
        assertSame(Types.INTEGER, Types.get("INTEGER"));
        assertSame(Types.DATETIME_ARRAY, Types.get("datetime[]"));
        assertSame(Types.INTEGER, Types.typeOf(long.class));
        assertSame(Types.FLOAT_ARRAY, Types.typeOf(double[].class));
        assertThrows(IllegalArgumentException.class, () -> Types.get("PERFORMER"));
        assertThrows(IllegalArgumentException.class, () -> Types.typeOf(Object.class));
    }

    @Test
    void valuesAreConvertedFromTheirTextForm() {
        assertEquals(3L, Types.INTEGER.convert("3.9"));
        assertEquals(null, Types.INTEGER.convert(" "));
        assertEquals(2.5, Types.FLOAT.convert("2,5"));
        assertEquals(new LocalDate(2024, 5, 1), Types.DATE.convert("2024-05-01 12:00"));
        assertEquals(new LocalDateTime(2024, 5, 1, 12, 30, 0), Types.DATETIME.convert("2024-05-01 12:30:00.123"));
        assertArrayEquals(new Long[]{1L, 2L}, Types.INTEGER_ARRAY.convert(new Object[]{"1", 2}));
        assertEquals(0, Types.STRING_ARRAY.defaultValue().length);
        assertThrows(NumberFormatException.class, () -> Types.INTEGER.convert("abc"));
    }
}

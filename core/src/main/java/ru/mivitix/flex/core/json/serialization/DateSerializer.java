/*
 * Converts a Date to epoch seconds for JSON, writing 0 in place of null.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.Date;

/**
 * Writes a Date as whole epoch seconds, the same number LocalDateTimeSerializer writes; the
 * milliseconds are dropped. DateDeserializer reads it back.
 */
public class DateSerializer extends StdConverter<Date, Long> {

    @Override
    public Long convert(Date date) {
        // Null is written as 0, which DateDeserializer reads back as null.
        if (date == null) {
            return 0L;
        }
        // Integer division truncates toward zero, so 1709633730999 ms becomes 1709633730, and
        // dates before the epoch round up toward 1970.
        return date.getTime() / 1000;
    }
}

/*
 * Converts a LocalDateTime to epoch seconds by placing it in the JVM's default zone, writing 0 for
 * null.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * The inverse of LocalDateTimeDeserializer: whole epoch seconds in the server's default time zone.
 */
public class LocalDateTimeSerializer extends StdConverter<LocalDateTime, Long> {

    @Override
    public Long convert(LocalDateTime dateTime) {
        // Null is written as 0, which LocalDateTimeDeserializer reads back as null.
        if (dateTime == null) {
            return 0L;
        }
        // The same LocalDateTime gives different numbers on servers in different zones. Sub-second
        // parts are dropped. atZone moves a time in a daylight-saving gap forward and takes the
        // earlier offset in an overlap.
        return dateTime.atZone(ZoneId.systemDefault()).toEpochSecond();
    }
}

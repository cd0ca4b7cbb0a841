/*
 * Turns a count of seconds since the epoch into a LocalDateTime in the JVM's default time zone.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

public class LocalDateTimeDeserializer extends StdConverter<Long, LocalDateTime> {

    @Override
    public LocalDateTime convert(Long dateTimeInSeconds) {
        // Zero means no value. Otherwise 90 seconds becomes 90000 ms, which is 1.5 minutes after
        // the epoch before the zone shift.
        if (dateTimeInSeconds == 0) {
            return null;
        }
        return Instant.ofEpochMilli(dateTimeInSeconds * 1000).atZone(ZoneId.systemDefault()).toLocalDateTime();
    }
}

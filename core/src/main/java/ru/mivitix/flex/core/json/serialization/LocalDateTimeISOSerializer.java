/*
 * Writes a LocalDateTime in ISO-8601 form without an offset: the date, a T, then the time. A null
 * value becomes an empty string.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class LocalDateTimeISOSerializer extends StdConverter<LocalDateTime, String> {

    @Override
    public String convert(LocalDateTime dateTime) {
        if (dateTime == null) {
            return "";
        }
        return DateTimeFormatter.ISO_DATE_TIME.format(dateTime);
    }
}

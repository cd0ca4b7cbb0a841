/*
 * Converts dates to and from yyyy-MM-dd text, and date-times to and from whole epoch seconds in
 * the JVM's default time zone, with 0 standing for a null date-time in both directions.
 */
package ru.mivitix.flex.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DateTimeUtils {

    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(DATE_FORMAT);

    public static String serializeDate(LocalDate localDate) {
        return DATE_FORMATTER.format(localDate);
    }

    public static LocalDate parseDate(String stringValue) {
        return LocalDate.parse(stringValue, DATE_FORMATTER);
    }

    public static Long serializeDateTimeAsLong(LocalDateTime localDateTime) {
        if (localDateTime == null) {
            return 0L;
        }
        // toEpochSecond drops any fraction of a second, and the default zone is looked up on each
        // call.
        return localDateTime.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    public static String serializeDateTimeAsString(LocalDateTime localDateTime) {
        return String.valueOf(serializeDateTimeAsLong(localDateTime));
    }

    public static LocalDateTime parseDateTime(Long longValue) {
        if (longValue == 0) {
            return null;
        }
        // Seconds are scaled to milliseconds for Instant.ofEpochMilli; for example 1000 becomes
        // 1,000,000 ms, a thousand seconds past the epoch, shown in the default zone.
        return Instant.ofEpochMilli(longValue*1000L).atZone(ZoneId.systemDefault()).toLocalDateTime();
    }

    public static LocalDateTime parseDateTime(String stringValue) {
        // Long.parseLong throws NumberFormatException on non-numeric text.
        return parseDateTime(Long.parseLong(stringValue));
    }

}

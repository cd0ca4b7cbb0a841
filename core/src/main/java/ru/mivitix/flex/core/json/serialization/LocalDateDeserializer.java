/*
 * Parses a dash-separated year-month-day string into a LocalDate. An empty string, or any part
 * equal to zero, yields null instead of a date.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.time.LocalDate;

public class LocalDateDeserializer extends StdConverter<String, LocalDate> {
    @Override
    public LocalDate convert(String dateTimeInSeconds) {
        if (dateTimeInSeconds == null || dateTimeInSeconds.isEmpty()) return null;
        // A value with fewer than three parts throws ArrayIndexOutOfBoundsException. A month above
        // 12 makes LocalDate.of throw DateTimeException.
        String[] ints = dateTimeInSeconds.split("-");
        int year = Integer.parseInt(ints[0]);
        int month = Integer.parseInt(ints[1]);
        int day = Integer.parseInt(ints[2]);
        if (year == 0 || month == 0 || day == 0) {
            return null;
        }
        return LocalDate.of(year, month, day);

    }
}

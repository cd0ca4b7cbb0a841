/*
 * Converts epoch seconds to a Date, treating null and 0 as no date.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.Date;

/**
 * The inverse of DateSerializer: reads whole epoch seconds.
 */
public class DateDeserializer extends StdConverter<Long, Date> {

    @Override
    public Date convert(Long dateTimeInSeconds) {
        // 0 stands for no value.
        if (dateTimeInSeconds == null || dateTimeInSeconds == 0) {
            return null;
        }
        // Seconds are scaled to milliseconds, so 1709633730 becomes 1709633730000. Negative values
        // pass through as dates before the epoch.
        return new Date(dateTimeInSeconds * 1000);
    }
}

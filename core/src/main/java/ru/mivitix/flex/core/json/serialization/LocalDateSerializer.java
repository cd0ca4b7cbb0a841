/*
 * Formats a LocalDate as a four-digit year, two-digit month and two-digit day joined by dashes,
 * the form LocalDateDeserializer splits back apart.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class LocalDateSerializer extends StdConverter<LocalDate, String> {

    @Override
    public String convert(LocalDate dateTime) {
        return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }
}

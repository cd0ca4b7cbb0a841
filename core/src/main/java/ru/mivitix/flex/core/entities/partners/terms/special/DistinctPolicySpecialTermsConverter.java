/*
 * Converts the special terms map to JSON text when writing the column and parses it back when
 * reading. Both directions pass null through unchanged, and a Jackson failure surfaces as an
 * unchecked exception.
 */
package ru.mivitix.flex.core.entities.partners.terms.special;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import javax.persistence.AttributeConverter;

/**
 * Keeps the special terms map in one text column as a JSON object.
 */
public class DistinctPolicySpecialTermsConverter implements AttributeConverter<Map<String, String>, String> {

    /**
     * One static mapper serves every conversion; an ObjectMapper can be shared across threads once
     * it is configured.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public String convertToDatabaseColumn(Map<String, String> attribute) {
        // A null map is stored as SQL NULL, while an empty map is written as {} and reads back
        // empty.
        if (attribute == null) {
            return null;
        }
        try {
            return objectMapper.writeValueAsString(attribute);
        } catch (JsonProcessingException e) {
            // The exception is wrapped because AttributeConverter methods declare no checked
            // exceptions.
            throw new IllegalArgumentException("Cannot write special terms as JSON", e);
        }
    }

    @Override
    public Map<String, String> convertToEntityAttribute(String dbData) {
        if (dbData == null) {
            return null;
        }
        try {
            // The TypeReference keeps the generic type, so the result is a Map<String, String> and
            // not a raw map of objects.
            return objectMapper.readValue(dbData, new TypeReference<Map<String, String>>() {
            });
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot read special terms from JSON", e);
        }
    }
}

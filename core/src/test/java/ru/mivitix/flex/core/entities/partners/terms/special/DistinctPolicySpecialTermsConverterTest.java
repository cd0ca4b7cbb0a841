/*
 * Checks that a special terms map read back from its JSON column equals the original.
 */
package ru.mivitix.flex.core.entities.partners.terms.special;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The special terms map kept in one column reads back with the same keys and texts.
 */
class DistinctPolicySpecialTermsConverterTest {

    @Test
    void termsReadBackFromTheirColumn() {
        DistinctPolicySpecialTermsConverter converter = new DistinctPolicySpecialTermsConverter();
        Map<String, String> terms = new LinkedHashMap<>();
        // The quotes and non-Latin text exercise JSON escaping in both directions.
        terms.put("k1", "Перевозка \"хрупкого\" груза");
        // An empty text must come back as an empty string, not be dropped or turned into null.
        terms.put("k2", "");

        assertEquals(terms, converter.convertToEntityAttribute(converter.convertToDatabaseColumn(terms)));
    }
}

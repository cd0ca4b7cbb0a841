/*
 * Converts a list of services into a map keyed by a fixed identifier string for each insurance
 * type. Each value is a one-entry map holding the service's insurance price under
 * "totalSumInKops". As a Jackson StdConverter, it is applied to the list before the list is
 * written.
 */
package ru.mivitix.flex.core.entities.invoice.correction.dto.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.mivitix.flex.core.entities.invoice.correction.dto.Service;

public class ServiceListSerializer extends StdConverter<List<Service>, Map<String, Map<String, Long>>> {

    /**
     * Maps the two recognized insurance type names to their identifier strings. Any other type
     * looks up to null.
     */
    private static final Map<String, String> dict = new HashMap<String, String>() {{
        put("cargo", "29bd525c-c6a1-44ad-a993-06894df2154d");
        put("delay", "4723ebf6-a6ac-4fc6-8148-a94e7819c108");
    }};

    @Override
    public Map<String, Map<String, Long>> convert(List<Service> value) {
        // Collectors.toMap throws IllegalStateException when two services resolve to the same key.
        // So each insurance type may appear once, and at most one unrecognized type (null key) may
        // appear. A null list throws NullPointerException.
        return value.stream().collect(Collectors.toMap(
            s -> dict.get(s.getInsuranceType()),
            s -> new HashMap<String, Long>() {{
                put("totalSumInKops", s.getInsurancePrice());
            }}            
        ));
    }
    
}

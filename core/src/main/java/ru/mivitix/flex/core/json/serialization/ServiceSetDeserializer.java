/*
 * Rebuilds a set of Service objects from a JSON map keyed by service UUID string. Each value holds
 * totalSumInKops and distinctPolicyKey as strings.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import ru.mivitix.flex.core.entities.invoice.Service;

public class ServiceSetDeserializer extends StdConverter <Map<String, Map<String, String>>, Set<Service>> {

    @Override
    public Set<Service> convert(Map<String, Map<String, String>> map) {
        return map.entrySet().stream().map(stringMapEntry -> {
            Service service = new Service();
            // The sum must be a decimal integer string: a missing or non-numeric value makes
            // Long.parseLong throw NumberFormatException. A bad key throws
            // IllegalArgumentException from UUID.fromString.
            service.setTotalSumInKops(Long.parseLong(stringMapEntry.getValue().get("totalSumInKops")));
            service.setDistinctPolicyKey(stringMapEntry.getValue().get("distinctPolicyKey"));
            service.setServiceUid(UUID.fromString(stringMapEntry.getKey()));
            return service;
        }).collect(Collectors.toSet());
    }
}

/*
 * Writes a set of Service objects as a map from serviceUid string to a small map holding
 * totalSumInKops and distinctPolicyKey, the shape ServiceSetDeserializer reads.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ru.mivitix.flex.core.entities.invoice.Service;

public class ServiceSetSerializer extends StdConverter < Set<Service>, Map<String, Map<String, Object>>> {

    @Override
    public Map<String, Map<String, Object>> convert(Set<Service> services) {
        return services.stream()
                .collect(Collectors.toMap(service -> service.getServiceUid().toString(),
                        service -> new HashMap<String, Object>() {{
                            put("totalSumInKops", service.getTotalSumInKops());
                            put("distinctPolicyKey", service.getDistinctPolicyKey());
                        }}
                ));
    }
}

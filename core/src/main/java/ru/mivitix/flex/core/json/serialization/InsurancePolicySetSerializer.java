/*
 * Writes a set of InsurancePolicy objects as a JSON map keyed by each policy's id.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import ru.mivitix.flex.core.entities.policy.InsurancePolicy;

public class InsurancePolicySetSerializer extends StdConverter<Set<InsurancePolicy>, Map<UUID, InsurancePolicy>> {

    @Override
    public Map<UUID, InsurancePolicy> convert(Set<InsurancePolicy> insurancePolicies) {
        // A null set throws NullPointerException at stream(). Duplicate ids make toMap throw
        // IllegalStateException.
        return insurancePolicies.stream()
                .collect(Collectors.toMap(InsurancePolicy::getId, insurancePolicy -> insurancePolicy));
    }
}

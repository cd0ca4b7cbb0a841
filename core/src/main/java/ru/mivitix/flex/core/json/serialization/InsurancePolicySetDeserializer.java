/*
 * Turns a JSON object of insurance policies keyed by id into a set of its values. Jackson calls it
 * as a converter after it reads the map.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ru.mivitix.flex.core.entities.policy.InsurancePolicy;

/**
 * Reads the map InsurancePolicySetSerializer writes, keyed by policy id, back into a set of its
 * values. Each value carries its own id.
 */
public class InsurancePolicySetDeserializer extends StdConverter<Map<UUID, InsurancePolicy>, Set<InsurancePolicy>> {

    @Override
    public Set<InsurancePolicy> convert(Map<UUID, InsurancePolicy> insurancePolicies) {
        // Null stays null.
        if (insurancePolicies == null) {
            return null;
        }
        // Only the values are kept, so a key that differs from its policy's own id is silently
        // lost. Values equal under InsurancePolicy.equals merge into one element.
        return new HashSet<>(insurancePolicies.values());
    }
}

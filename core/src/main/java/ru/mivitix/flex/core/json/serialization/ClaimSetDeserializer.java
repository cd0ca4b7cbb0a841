/*
 * Turns a JSON object of claims keyed by uid into a set of its values. Jackson calls it as a
 * converter after it reads the map.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ru.mivitix.flex.core.entities.claim.Claim;

/**
 * Reads the map ClaimSetSerializer writes, keyed by claim uid, back into a set of its values.
 */
public class ClaimSetDeserializer extends StdConverter<Map<UUID, Claim>, Set<Claim>> {

    @Override
    public Set<Claim> convert(Map<UUID, Claim> claims) {
        // Null stays null, and an empty map gives an empty set.
        if (claims == null) {
            return null;
        }
        // The keys are discarded and each claim keeps whatever uid its own JSON held. Values equal
        // under Claim.equals collapse into one element, and map order is not kept.
        return new HashSet<>(claims.values());
    }
}

/*
 * Writes a set of Claim objects as a JSON map keyed by each claim's uid, with the claim itself as
 * the value.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import ru.mivitix.flex.core.entities.claim.Claim;

public class ClaimSetSerializer extends StdConverter<Set<Claim>, Map<UUID, Claim>> {

    @Override
    public Map<UUID, Claim> convert(Set<Claim> claims) {
        // A null set serializes as null. Two claims with the same uid make toMap throw
        // IllegalStateException.
        if (claims == null) {
            return null;
        }
        return claims.stream().collect(Collectors.toMap(Claim::getUid, claim -> claim));
    }
}

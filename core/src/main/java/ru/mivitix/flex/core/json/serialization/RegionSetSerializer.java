/*
 * Writes a set of Region objects as the set of their kladr strings, so regions that share a kladr
 * collapse into one entry.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.Set;
import java.util.stream.Collectors;

import ru.mivitix.flex.core.entities.partners.tariff.Region;

public class RegionSetSerializer extends StdConverter<Set<Region>, Set<String>> {
    @Override
    public Set<String> convert(Set<Region> regions) {
        return regions.stream().map(Region::getKladr).collect(Collectors.toSet());
    }
}

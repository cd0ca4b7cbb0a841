/*
 * Wraps each string of a JSON set in a new Region, passing it to the constructor as the kladr
 * value; the inverse of RegionSetSerializer.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.Set;
import java.util.stream.Collectors;

import ru.mivitix.flex.core.entities.partners.tariff.Region;

public class RegionSetDeserializer extends StdConverter<Set<String>, Set<Region>> {

    @Override
    public Set<Region> convert(Set<String> set) {
        return set.stream().<Region>map(kladr -> new Region(kladr)).collect(Collectors.toSet());
    }
}

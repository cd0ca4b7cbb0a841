/*
 * Rebuilds a list of InsuranceConfirmation objects from a JSON map, reversing
 * InsuranceConfirmationListSerializer. Each key becomes insuranceMsp, and each Confirmation value
 * supplies the flag and timestamp.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.mivitix.flex.core.entities.partners.tariff.InsuranceConfirmation;

public class InsuranceConfirmationListDeserializer extends StdConverter<Map<String, Confirmation>, List<InsuranceConfirmation>> {

    @Override
    public List<InsuranceConfirmation> convert(Map<String, Confirmation> stringMapMap) {
        // The list order is whatever order the incoming map iterates in. Each entry's getters are
        // called directly on the Confirmation value.
        return stringMapMap.entrySet().stream().<InsuranceConfirmation>map(mapEntry -> {
            InsuranceConfirmation insuranceConfirmation = new InsuranceConfirmation();
            insuranceConfirmation.setConfirmed(mapEntry.getValue().isConfirmed());
            insuranceConfirmation.setConfirmedDateTime(mapEntry.getValue().getConfirmedDateTime());
            insuranceConfirmation.setInsuranceMsp(mapEntry.getKey());
            return insuranceConfirmation;
        }).collect(Collectors.toList());
    }
}

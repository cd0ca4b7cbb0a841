/*
 * Writes a list of InsuranceConfirmation objects as a map from insuranceMsp to a Confirmation
 * holding that entry's flag and time.
 */
package ru.mivitix.flex.core.json.serialization;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.mivitix.flex.core.entities.partners.tariff.InsuranceConfirmation;

public class InsuranceConfirmationListSerializer extends StdConverter<List<InsuranceConfirmation>, Map<String, Confirmation>> {
    @Override
    public Map<String, Confirmation> convert(List<InsuranceConfirmation> insuranceConfirmations) {
        return insuranceConfirmations.stream()
                .collect(Collectors.toMap(InsuranceConfirmation::getInsuranceMsp,
                        insuranceConfirmation -> new Confirmation(insuranceConfirmation.getConfirmedDateTime(),
                                insuranceConfirmation.isConfirmed())));
    }
}

/*
 * GraphQL mutation that confirms a tariff given its key, insurance type name and transport party,
 * and reports errors as the returned string instead of throwing.
 */
package ru.mivitix.flex.core.entities.partners.tariff;

import com.coxautodev.graphql.tools.GraphQLMutationResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.enums.InsuranceType;

@Component
public class TariffMutationResolver implements GraphQLMutationResolver {
    private static final Log log = LogFactory.getLog(TariffMutationResolver.class);

    private final TariffService tariffService;

    public TariffMutationResolver(@Lazy TariffService tariffService) {
        this.tariffService = tariffService;
    }

    public String confirmTariff(String tariffKey, String insuranceType, String transportCompanyMSP) {
        // An empty string means success. On any failure, including an unknown insurance type name,
        // the exception's message is returned, and that message can be null.
        try {
            tariffService.confirmTariff(tariffKey, InsuranceType.valueOf(insuranceType), transportCompanyMSP);
            return "";
        } catch (Exception e) {
            log.error("Tariff confirmation error", e);
            return e.getMessage();
        }
    }
}

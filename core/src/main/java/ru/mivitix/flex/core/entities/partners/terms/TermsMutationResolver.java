/*
 * GraphQL mutation entry point that passes a terms confirmation for a transport and insurance MSP
 * pair and an insurance type on to ConditionsService. The outcome comes back as a plain string
 * rather than as a GraphQL error.
 */
package ru.mivitix.flex.core.entities.partners.terms;

import com.coxautodev.graphql.tools.GraphQLMutationResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.chaincode.control.ConditionsService;
import ru.mivitix.flex.core.enums.InsuranceType;

@Component
public class TermsMutationResolver implements GraphQLMutationResolver
{

    private static final Log log = LogFactory.getLog(TermsMutationResolver.class);

    private final ConditionsService conditionsService;

    public TermsMutationResolver(@Lazy ConditionsService conditionsService)
    {
        this.conditionsService = conditionsService;
    }

    public String confirmTerms(
            String transportCompanyMSP,
            String insuranceCompanyMSP,
            String insuranceType,
            String key
    )
    {
        // An empty string means success. Any exception, including an unknown insuranceType name
        // rejected by valueOf, is logged and its message is returned instead.
        try
        {
            conditionsService.confirmInsuranceTerms(
                    transportCompanyMSP,
                    insuranceCompanyMSP,
                    InsuranceType.valueOf(insuranceType),
                    key
            );
        }
        catch(Exception e)
        {
            log.error("Terms confirmation error", e);
            return e.getMessage();
        }
        return "";
    }

}

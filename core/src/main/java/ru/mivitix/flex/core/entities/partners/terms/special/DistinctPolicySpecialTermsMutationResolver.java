/*
 * Exposes a GraphQL mutation that confirms distinct policy special terms through ConditionsService
 * and reports failure as a returned message instead of a GraphQL error.
 */
package ru.mivitix.flex.core.entities.partners.terms.special;

import com.coxautodev.graphql.tools.GraphQLMutationResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.chaincode.control.ConditionsService;
import ru.mivitix.flex.core.enums.InsuranceType;

@Component
public class DistinctPolicySpecialTermsMutationResolver implements GraphQLMutationResolver {

    private static final Log log = LogFactory.getLog(DistinctPolicySpecialTermsMutationResolver.class);

    private final ConditionsService conditionsService;

    public DistinctPolicySpecialTermsMutationResolver(@Lazy ConditionsService conditionsService) {
        this.conditionsService = conditionsService;
    }

    /**
     * Returns an empty string on success and the exception's message on any failure, including an
     * insuranceType that is not a valid constant name; that message may be null.
     */
    public String confirmDistinctPolicySpecialTerms(String transportCompanyMSP, String insuranceCompanyMSP, String insuranceType, String key) {
        try {
            conditionsService.confirmDistinctPolicySpecialTerms(transportCompanyMSP, insuranceCompanyMSP, InsuranceType.valueOf(insuranceType), key);
            return "";
        } catch (Exception e) {
            log.error("Terms confirmation error", e);
            return e.getMessage();
        }
    }

}

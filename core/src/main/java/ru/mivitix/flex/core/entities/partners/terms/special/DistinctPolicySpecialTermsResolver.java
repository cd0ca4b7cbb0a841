/*
 * Resolves extra GraphQL fields for DistinctPolicySpecialTerms: the names of its transport and
 * insurance organizations, looked up by MSP through OrganizationService, and a status string. The
 * status compares the terms with the repository's actual record for the same insurance type and
 * organization pair. When these terms are not that record and do not start before it, the status
 * comes from the confirmation flags, read according to the type of the organization that
 * getOrganization() returns with no argument.
 */
package ru.mivitix.flex.core.entities.partners.terms.special;

import com.coxautodev.graphql.tools.GraphQLResolver;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.enums.ConditionStatus;
import ru.mivitix.flex.core.enums.OrganizationType;

@Component
public class DistinctPolicySpecialTermsResolver implements GraphQLResolver<DistinctPolicySpecialTerms> {
    private static final Log log = LogFactory.getLog(DistinctPolicySpecialTermsResolver.class);
    private final ObjectMapper objectMapper;
    private final OrganizationService organizationService;
    private final DistinctPolicySpecialTermsRepository distinctPolicySpecialTermsRepository;

    public DistinctPolicySpecialTermsResolver(OrganizationService organizationService, DistinctPolicySpecialTermsRepository distinctPolicySpecialTermsRepository) {
        this.organizationService = organizationService;
        this.distinctPolicySpecialTermsRepository = distinctPolicySpecialTermsRepository;
        this.objectMapper = new ObjectMapper();
    }

    public String getTransportCompanyName(DistinctPolicySpecialTerms terms) {
        return organizationService.getOrganization(terms.getTransportMsp()).getName();
    }

    public String getInsuranceCompanyName(DistinctPolicySpecialTerms terms) {
        return organizationService.getOrganization(terms.getInsuranceMsp()).getName();
    }

    /**
     * Returns "actual" when these terms equal the stored actual record, and "outdated" when they
     * start before it. Otherwise, including when no actual record exists, it returns the
     * confirmation-based status.
     */
    public String getStatus(DistinctPolicySpecialTerms terms) {
        Optional<DistinctPolicySpecialTerms> actualOpt = distinctPolicySpecialTermsRepository.findActual(terms.getInsuranceType().toString(),
                terms.getTransportMsp(), terms.getInsuranceMsp());
        if (actualOpt.isPresent()) {
            DistinctPolicySpecialTerms actual = actualOpt.get();
            // Equality is by DistinctPolicySpecialTerms.equals, so what counts as the same record
            // depends on that method.
            if (terms.equals(actual)) {
                return ConditionStatus.actual.toString();
            }

            // Terms that differ from the actual record but start on the same date or later are
            // treated as pending, not outdated.
            if (terms.getActualStartDate().isBefore(actual.getActualStartDate())) {
                return ConditionStatus.outdated.toString();
            }
            return this.getApprovedStatus(terms).toString();
        }
        return this.getApprovedStatus(terms).toString();
    }

    /**
     * Only the flag of the party whose type matches the organization is checked first. If that
     * flag is set, the result is confirmed when the other two flags are also set, and approved
     * otherwise. It is review when the party's own flag is unset or the type is none of the three.
     * Example: a BROKER with confirmedZunami and confirmedTransport true and confirmedInsurance
     * false gets approved.
     */
    private ConditionStatus getApprovedStatus(DistinctPolicySpecialTerms terms) {
        if (organizationService.getOrganization().getType().equals(OrganizationType.TRANSPORT)
                && terms.isConfirmedTransport()) {

            if (terms.isConfirmedZunami() && terms.isConfirmedInsurance()) return ConditionStatus.confirmed;

            return ConditionStatus.approved;
        }

        if (organizationService.getOrganization().getType().equals(OrganizationType.BROKER)
                && terms.isConfirmedZunami()) {

            if (terms.isConfirmedTransport() && terms.isConfirmedInsurance())
                return ConditionStatus.confirmed;
            return ConditionStatus.approved;
        }

        if (organizationService.getOrganization().getType().equals(OrganizationType.INSURANCE)
                && terms.isConfirmedInsurance()) {

            if (terms.isConfirmedTransport() && terms.isConfirmedZunami()) return ConditionStatus.confirmed;

            return ConditionStatus.approved;
        }

        return ConditionStatus.review;
    }
}

/*
 * Field resolver for the GraphQL Terms type. It adds both company names, looked up by MSP through
 * OrganizationService, and a status. The status depends on where the row stands against the actual
 * terms of its pair and type, and on the confirmation flags as seen by the organization that
 * OrganizationService returns without an argument.
 */
package ru.mivitix.flex.core.entities.partners.terms;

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
public class TermsResolver implements GraphQLResolver<Terms>
{

    private static final Log log = LogFactory.getLog(TermsResolver.class);

    private final ObjectMapper objectMapper;
    private final OrganizationService organizationService;
    private final TermsRepository termsRepository;

    public TermsResolver(
            OrganizationService organizationService,
            TermsRepository termsRepository
    )
    {
        this.organizationService = organizationService;
        this.termsRepository = termsRepository;
        this.objectMapper = new ObjectMapper();
    }

    public String getTransportCompanyName(Terms terms)
    {
        return organizationService.getOrganization(terms.getTransportMsp()).getName();
    }

    public String getInsuranceCompanyName(Terms terms)
    {
        return organizationService.getOrganization(terms.getInsuranceMsp()).getName();
    }

    /**
     * Checks run in order. The actual row itself is actual. A row that starts earlier, or starts
     * on the same date but was created earlier, is outdated. Anything newer, and any row when no
     * actual terms exist, gets the confirmation-based status. For example, if the actual row
     * starts on day 10, a row starting on day 9 is outdated and a row starting on day 11 gets the
     * confirmation status.
     */
    public String getStatus(Terms terms)
    {
        Optional<Terms>
                actualOpt = termsRepository.findActual(
                terms.getInsuranceType().toString(),
                terms.getTransportMsp(),
                terms.getInsuranceMsp()
        );
        if(actualOpt.isPresent())
        {
            Terms actual = actualOpt.get();
            if(terms.equals(actual))
            {
                return ConditionStatus.actual.toString();
            }
            else if(
                    terms.getActualStartDate().isBefore(actual.getActualStartDate()) ||
                            (terms.getActualStartDate().isEqual(actual.getActualStartDate()) &&
                                    terms.getCreatedDateTime().isBefore(actual.getCreatedDateTime()))
            )
            {
                return ConditionStatus.outdated.toString();
            }
            else
            {
                return getApprovedStatus(terms).toString();
            }
        }
        else
        {
            return getApprovedStatus(terms).toString();
        }
    }

    /**
     * A branch applies only when the organization's type matches and that party's own flag is set.
     * The result is confirmed if the other two flags are also set, and approved otherwise. Every
     * other case gives review, including any other organization type or an unset own flag.
     */
    private ConditionStatus getApprovedStatus(Terms terms)
    {
        if(
                organizationService.getOrganization().getType().equals(OrganizationType.TRANSPORT) &&
                        terms.isConfirmedTransport()
        )
        {
            if(terms.isConfirmedZunami() && terms.isConfirmedInsurance())
            {
                return ConditionStatus.confirmed;
            }
            else
            {
                return ConditionStatus.approved;
            }
        }
        else if(
                organizationService.getOrganization().getType().equals(OrganizationType.BROKER) &&
                        terms.isConfirmedZunami()
        )
        {
            if(terms.isConfirmedTransport() && terms.isConfirmedInsurance())
            {
                return ConditionStatus.confirmed;
            }
            else
            {
                return ConditionStatus.approved;
            }
        }
        else if(
                organizationService.getOrganization().getType().equals(OrganizationType.INSURANCE) &&
                        terms.isConfirmedInsurance()
        )
        {
            if(terms.isConfirmedTransport() && terms.isConfirmedZunami())
            {
                return ConditionStatus.confirmed;
            }
            else
            {
                return ConditionStatus.approved;
            }
        }
        else
        {
            return ConditionStatus.review;
        }
    }

}

/*
 * Adds a computed insuranceCompanyName field to the GraphQL InsuranceConfirmation type. It
 * resolves the stored insuranceMsp to the organization's display name through OrganizationService.
 */
package ru.mivitix.flex.core.entities.partners.tariff;

import com.coxautodev.graphql.tools.GraphQLResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.entities.partners.organization.Organization;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;

@Component
public class InsuranceConfirmationResolver implements GraphQLResolver<InsuranceConfirmation> {
    private static final Log log = LogFactory.getLog(InsuranceConfirmationResolver.class);

    private final OrganizationService organizationService;

    public InsuranceConfirmationResolver(OrganizationService organizationService) {
        this.organizationService = organizationService;
    }

    /**
     * Returns null instead of failing when the lookup gives no organization for the MSP.
     */
    public String getInsuranceCompanyName(InsuranceConfirmation insuranceConfirmation) {
        Organization organization = organizationService.getOrganization(insuranceConfirmation.getInsuranceMsp());
        if (organization == null) {
            return null;
        }
        return organization.getName();
    }
}

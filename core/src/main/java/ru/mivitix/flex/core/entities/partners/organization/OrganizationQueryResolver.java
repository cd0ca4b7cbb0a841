/*
 * Exposes two GraphQL query fields backed by OrganizationRepository: one looks up an organization
 * by its MSP key, and the other lists all organizations.
 */
package ru.mivitix.flex.core.entities.partners.organization;

import com.coxautodev.graphql.tools.GraphQLQueryResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrganizationQueryResolver implements GraphQLQueryResolver {
    @Autowired
    private OrganizationRepository organizationRepository;

    public Organization findOrganization(String msp) {
        // getOne returns a lazy reference without querying first. An unknown MSP surfaces as
        // EntityNotFoundException only when a field is first read.
        return organizationRepository.getOne(msp);
    }

    public List<Organization> getOrganizationList() {
        return organizationRepository.findAll();
    }
}

/*
 * Resolves the signers field of an Organization in GraphQL by loading the certificates whose MSP
 * matches the organization's MSP.
 */
package ru.mivitix.flex.core.entities.partners.organization;

import com.coxautodev.graphql.tools.GraphQLResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.entities.certificate.Certificate;
import ru.mivitix.flex.core.entities.certificate.CertificateRepository;

@Component
public class OrganizationResolver implements GraphQLResolver<Organization> {

    @Autowired
    private CertificateRepository certificateRepository;

    /**
     * Runs one repository query per resolved organization. Requesting signers on a list of N
     * organizations therefore issues N queries.
     */
    public List<Certificate> signers(Organization org) {
        return certificateRepository.findAllByMsp(org.getMsp());
    }

}

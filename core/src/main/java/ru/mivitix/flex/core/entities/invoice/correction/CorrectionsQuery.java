/*
 * Exposes invoice corrections to GraphQL: the correctionsByPolicy query passes its UUID to the
 * repository and returns the matching InvoiceCorrection rows unchanged.
 */
package ru.mivitix.flex.core.entities.invoice.correction;

import com.coxautodev.graphql.tools.GraphQLQueryResolver;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CorrectionsQuery implements GraphQLQueryResolver {

    @Autowired
    private InvoiceCorrectionRepository repository;

    public List<InvoiceCorrection> correctionsByPolicy(UUID uid) {
        return repository.findByCorrectionPolicyUID(uid);
    }

}

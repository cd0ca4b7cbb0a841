/*
 * Service between the REST controller and the native terms queries. It turns an InsuranceType into
 * its string form and an Organization into its MSP, which is what the queries compare against
 * insurance_type and insurance_msp. A null organization throws while building the debug message,
 * and the controller reports that as a 500.
 */
package ru.mivitix.flex.transport.terms;

import java.math.BigInteger;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import ru.mivitix.flex.core.entities.partners.organization.Organization;
import ru.mivitix.flex.core.entities.partners.terms.Terms;
import ru.mivitix.flex.core.enums.InsuranceType;

@Service
public class TransportTermsManager {
    private static final Log log = LogFactory.getLog(TransportTermsManager.class);

    private final TermsRepositoryImpl termsRepository;

    public TransportTermsManager(TermsRepositoryImpl termsRepository) {
        this.termsRepository = termsRepository;
    }

    public List<Long> getAllTermsIds(InsuranceType insuranceType) {
        log.debug("getAllTermsIds");
        // BigInteger.longValue keeps only the low-order 64 bits, so any id wider than a long would
        // change value.
        return termsRepository.getAllTermsIds(insuranceType.toString()).stream().map(BigInteger::longValue).collect(Collectors.toList());
    }

    public Terms getActualTerms(InsuranceType insuranceType, Organization organization) {
        log.debug(String.format("Get actual terms for insurance type %s and organization %s", insuranceType.toString(), organization.getMsp()));
        // LocalDate.now() uses the JVM default time zone. Terms starting today count as actual,
        // and the choice changes at local midnight.
        return termsRepository.getActualTerms(LocalDate.now(), insuranceType.toString(), organization.getMsp());
    }

    public Terms getCandidateTerms(InsuranceType insuranceType, Organization organization) {
        log.debug(String.format("Get candidate terms for insurance type %s and organization %s", insuranceType.toString(), organization.getMsp()));
        // Takes no date, so the newest unconfirmed terms are returned whatever their start date.
        return termsRepository.getCandidateTerms(insuranceType.toString(), organization.getMsp());
    }
}

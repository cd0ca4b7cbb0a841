/*
 * Resolves GraphQL fields of a DistinctPolicy: its invoice, and the SignInfo a client needs to
 * sign it. SignInfo carries the current time, the GOST value from the organization's certificate
 * info, and the Base64 signed info from DistinctPolicyManager. The time is formatted with the same
 * pattern the sign mutation parses, so the client can send it back unchanged.
 */
package ru.mivitix.flex.core.entities.policy.distinct;

import com.coxautodev.graphql.tools.GraphQLResolver;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.chaincode.control.SignatureService;
import ru.mivitix.flex.core.entities.invoice.Invoice;
import ru.mivitix.flex.core.entities.invoice.InvoiceRepository;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.enums.SignableDoc;
import ru.mivitix.flex.core.signature.SignInfo;
import ru.mivitix.flex.core.signature.SignedData;

@Component
public class DistinctPolicyResolver implements GraphQLResolver<DistinctPolicy> {
    private static final Log log = LogFactory.getLog(DistinctPolicyResolver.class);
    private final InvoiceRepository invoiceRepository;
    private final SignatureService signatureService;
    private final OrganizationService organizationService;
    private final DistinctPolicyManager distinctPolicyManager;

    public DistinctPolicyResolver(InvoiceRepository invoiceRepository,
                                  SignatureService signatureService,
                                  OrganizationService organizationService,
                                  DistinctPolicyManager distinctPolicyManager) {
        this.invoiceRepository = invoiceRepository;
        this.signatureService = signatureService;
        this.organizationService = organizationService;
        this.distinctPolicyManager = distinctPolicyManager;
    }

    /**
     * Returns null when no invoice exists with the policy's invoice UID.
     */
    public Invoice getInvoice(DistinctPolicy distinctPolicy) {
        return invoiceRepository.findById(distinctPolicy.getInvoiceUID()).orElse(null);
    }

    /**
     * Any failure while building the signed data is recorded as a SignedData holding the error
     * message, and the rest of the result is still returned. A failure before that, such as the
     * certificate info lookup, makes the whole field null.
     */
    public SignInfo getSignInfo(DistinctPolicy distinctPolicy, String fingerprint) {
        try {
            Date signatureTime = new Date();
            SignInfo result = new SignInfo();
            result.setSignatureTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(signatureTime));
            result.setGost(signatureService.getCertificateInfo(organizationService.getOrganization().getMsp(), SignableDoc.distinctPolicy).getGost().toString());
            try {
                String signInfoXls = distinctPolicyManager.getSignedInfo(distinctPolicy.getInvoiceUID(), distinctPolicy.getInsuranceType(), fingerprint.replace(":", "").toLowerCase(), signatureTime);
                // The signed info string is Base64-encoded in the same way signPolicy encodes it
                // before storing it.
                result.addSignedData(new SignedData("xlsx", new String(Base64.getEncoder().encode(signInfoXls.getBytes()))));
            } catch (Exception e) {
                log.error("Cannot get signed data for ditinct policy", e);
                result.addSignedData(new SignedData(e.getMessage()));
            }
            return result;
        } catch (Exception e) {
            log.error("Cannot get signed info for ditinct policy", e);
            return null;
        }
    }
}

/*
 * Exposes GraphQL mutations for distinct policies. Signing converts the client's string inputs and
 * hands them to DistinctPolicyManager. Requesting sends one request for each insurance policy row
 * of the invoice. Neither mutation throws: an empty string means success, and otherwise the
 * exception message is returned.
 */
package ru.mivitix.flex.core.entities.policy.distinct;

import com.coxautodev.graphql.tools.GraphQLMutationResolver;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.chaincode.data.InsuranceService;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRow;
import ru.mivitix.flex.core.entities.policy.InsurancePolicyRowRepository;
import ru.mivitix.flex.core.enums.InsuranceType;
import ru.mivitix.flex.core.signature.SignatureValue;

@Component
public class DistinctPolicyMutationResolver implements GraphQLMutationResolver {

    private static final Log log = LogFactory.getLog(DistinctPolicyMutationResolver.class);
    private final DistinctPolicyManager distinctPolicyManager;
    private final InsuranceService insuranceService;
    private final InsurancePolicyRowRepository insurancePolicyRowRepository;

    public DistinctPolicyMutationResolver(
        DistinctPolicyManager distinctPolicyManager,
        InsuranceService insuranceService,
        InsurancePolicyRowRepository insurancePolicyRowRepository) {
        this.distinctPolicyManager = distinctPolicyManager;
        this.insuranceService = insuranceService;
        this.insurancePolicyRowRepository = insurancePolicyRowRepository;
    }

    /**
     * insuranceType must be an exact enum name. The fingerprint "AB:CD" becomes "abcd". Only the
     * first signature value is used: hex "0A:FF" is decoded to bytes 0x0A 0xFF and re-encoded as
     * Base64 "Cv8=". An empty list or an unparsable time turns into a returned error message. The
     * time pattern matches the one DistinctPolicyResolver uses to format it.
     */
    public String signDistinctPolicy(UUID invoiceUID, String insuranceType, String fingerprint, String signatureTime, List<SignatureValue> signatureValue) {
        try {
            distinctPolicyManager.signPolicy(
                    invoiceUID,
                    InsuranceType.valueOf(insuranceType),
                    fingerprint.replace(":", "").toLowerCase(),
                    Base64.getEncoder().encodeToString(DatatypeConverter.parseHexBinary(signatureValue.get(0).getValue().replaceAll(":", ""))),
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(signatureTime)
            );
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * The rows are handled in order, and each one gets the same two keys. If there are no rows,
     * nothing is requested and "" is returned. An exception stops the loop, so requests already
     * sent for earlier rows stay sent.
     */
    public String requestDistnctPolicy(UUID invoiceUID, String specialTermsKey, String distinctPolicyKey) {
        try {
            for (InsurancePolicyRow row : insurancePolicyRowRepository.findAllByInvoiceUID(invoiceUID)) {
                insuranceService.requestDistinctPolicy(
                        row.getChannelName(),
                        row.getInvoiceUID(),
                        row.getInsuranceType(),
                        specialTermsKey,
                        distinctPolicyKey);
            }
            return "";
        } catch (Exception e) {
            log.error("Unable to request distinct policy", e);
            return e.getMessage();
        }
    }
}

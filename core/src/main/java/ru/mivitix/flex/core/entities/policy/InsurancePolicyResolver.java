/*
 * Adds a sign-info field to InsurancePolicy in GraphQL for a client about to sign. It fixes one
 * signature time and checks the received fingerprint. It reports the certificate's gost value and
 * the Base64 signed info of the policy docx and bordereau xlsx, built through
 * InsurancePolicyManager.getSignedInfo. The time string it returns is what the client must send
 * back to signInsurancePolicy, so that signPolicy rebuilds the same signed info.
 */
package ru.mivitix.flex.core.entities.policy;

import com.coxautodev.graphql.tools.GraphQLResolver;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.chaincode.control.SignatureService;
import ru.mivitix.flex.core.entities.partners.organization.Organization;
import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.enums.DocumentType;
import ru.mivitix.flex.core.enums.OrganizationType;
import ru.mivitix.flex.core.signature.SignInfo;
import ru.mivitix.flex.core.signature.SignedData;

@Component
public class InsurancePolicyResolver implements GraphQLResolver<InsurancePolicy> {

    private final SignatureService signatureService;
    private final OrganizationService organizationService;
    private final InsurancePolicyManager insurancePolicyManager;

    public InsurancePolicyResolver(SignatureService signatureService, OrganizationService organizationService, InsurancePolicyManager insurancePolicyManager) {
        this.signatureService = signatureService;
        this.organizationService = organizationService;
        this.insurancePolicyManager = insurancePolicyManager;
    }

    public SignInfo getSignInfo(InsurancePolicy insurancePolicy, String fingerprint) {
        SignInfo result;
        try {
            // One Date serves both the returned time string and both getSignedInfo calls, so the
            // two documents share the signing time.
            Date signatureTime = new Date();
            result = new SignInfo();
            result.setSignatureTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(signatureTime));
            Organization organization = organizationService.getOrganization();
            // The stored fingerprint of the local side is compared case-insensitively with the
            // received value after its colons are removed.
            String policyFingerprint = organization.getType() == OrganizationType.INSURANCE ? insurancePolicy.getInsurancePolicySignature().getCertFingerprint() : insurancePolicy.getTransportPolicySignature().getCertFingerprint();
            // The mismatch check runs only once either side has signed; before that any
            // fingerprint is accepted.
            if ((insurancePolicy.getTransportPolicySignature().getHasSignature() || insurancePolicy.getInsurancePolicySignature().getHasSignature()) && !(fingerprint.replace(":", "").equalsIgnoreCase(policyFingerprint)))
                throw new Exception(String.format("Fingerprint mismatch! Received: %s, found in policy %s", fingerprint, policyFingerprint));
            // Looks up the certificate with the fingerprint exactly as received, colons included.
            result.setGost(signatureService.getCertificateInfo(organization.getMsp(), fingerprint).getGost().toString());
            try {
                // The fingerprint is normalized here the same way the mutation normalizes it, so
                // getSignedInfo's exact comparison sees matching text.
                String signInfoPolicy = insurancePolicyManager.getSignedInfo(insurancePolicy.getId(), fingerprint.replace(":", "").toLowerCase(), signatureTime, DocumentType.docx, organizationService.getOrganization().getType());
                result.addSignedData(new SignedData("policy", new String(Base64.getEncoder().encode(signInfoPolicy.getBytes()))));
                String signInfoBordereau = insurancePolicyManager.getSignedInfo(insurancePolicy.getId(), fingerprint.replace(":", "").toLowerCase(), signatureTime, DocumentType.xlsx, organizationService.getOrganization().getType());
                result.addSignedData(new SignedData("bordereau", new String(Base64.getEncoder().encode(signInfoBordereau.getBytes()))));
            } catch (Exception e) {
                // A failure while building signed info still returns the result, with its time and
                // gost set and one entry holding only the error message; if the policy part
                // succeeded its entry stays.
                result.addSignedData(new SignedData(e.getMessage()));
            }
            return result;
        } catch (Exception e) {
            // A failure before that point, such as a fingerprint mismatch or a failed certificate
            // lookup, makes the field resolve to null.
            result = null;
        }
        return result;
    }
}

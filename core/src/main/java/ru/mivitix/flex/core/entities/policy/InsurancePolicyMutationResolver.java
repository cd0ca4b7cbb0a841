/*
 * Provides the GraphQL mutation that turns a client's signing input into the formats signPolicy
 * expects, and reports the outcome as a string.
 */
package ru.mivitix.flex.core.entities.policy;

import com.coxautodev.graphql.tools.GraphQLMutationResolver;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

import ru.mivitix.flex.core.entities.partners.organization.OrganizationService;
import ru.mivitix.flex.core.signature.SignatureValue;

@Component
public class InsurancePolicyMutationResolver implements GraphQLMutationResolver {
    private static final Log log = LogFactory.getLog(InsurancePolicyMutationResolver.class);
    private final InsurancePolicyManager insurancePolicyManager;
    private final OrganizationService organizationService;

    public InsurancePolicyMutationResolver(
            InsurancePolicyManager insurancePolicyManager,
            OrganizationService organizationService) {
        this.insurancePolicyManager = insurancePolicyManager;
        this.organizationService = organizationService;
    }

    /**
     * Lowercases the fingerprint and removes its colons, so "AB:CD" becomes "abcd". Each signature
     * value is colon-separated hex turned into bytes and then Base64, so "0A:FF" becomes bytes
     * 0x0A 0xFF and then "Cv8=". The time must use the same pattern the sign-info resolver emits,
     * with a numeric zone such as "+0300".
     */
    public String signInsurancePolicy(UUID uid, String fingerprint, String signatureTime, List<SignatureValue> signatureValue) {
        try {
            SignatureVerificationResult result = insurancePolicyManager.signPolicy(
                    uid,
                    fingerprint.replace(":", "").toLowerCase(),
                    signatureValue.stream().map(value -> new SignatureValue(value.getType(), Base64.getEncoder().encodeToString(DatatypeConverter.parseHexBinary(value.getValue().replaceAll(":",""))))).collect(Collectors.toList()),
                    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(signatureTime)
            );
            // An empty string means success. A refused signature returns the result's error, any
            // other failure the exception message; either may be null.
            return result.isSuccess() ? "" : result.getError();
        } catch (Exception e) {
            // Malformed hex, a date that cannot be parsed, or a SignatureException all end here
            // and come back as the exception's message.
            return e.getMessage();
        }
    }
}

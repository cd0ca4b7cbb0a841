/*
 * Calls the conditions chaincode on control-channel to confirm insurance terms and to read them
 * back. Each method builds one JSON argument from the same four fields and blocks on the manager's
 * future. A result flagged as an error becomes a ChaincodeOperationException. The confirm methods
 * go through invokeChaincode and return nothing. The getters go through queryChaincode,
 * deserialize the payload with the shared ObjectMapper, and return null when the payload is empty.
 */
package ru.mivitix.flex.core.chaincode.control;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import ru.mivitix.fabric.connector.ChaincodeManager;
import ru.mivitix.fabric.connector.ChaincodeOperationResult;
import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;
import ru.mivitix.flex.core.entities.partners.terms.Terms;
import ru.mivitix.flex.core.entities.partners.terms.special.DistinctPolicySpecialTerms;
import ru.mivitix.flex.core.enums.InsuranceType;

@Service
public class ConditionsService {
    private static final Log log = LogFactory.getLog(ConditionsService.class);
    private static final String CHAINCODE_NAME = "conditions";

    private final ChaincodeManager chaincodeManager;

    /**
     * Created once in the constructor and reused by both getters; a configured ObjectMapper can be
     * shared for reading.
     */
    private final ObjectMapper objectMapper;

    public ConditionsService(ChaincodeManager chaincodeManager) {
        this.chaincodeManager = chaincodeManager;
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Submits a confirmation of the insurance terms identified by key between a transport and an
     * insurance organization. It blocks until the invoke result is available.
     */
    public void confirmInsuranceTerms(
        final String transportCompanyMSP,
        final String insuranceMSP,
        final InsuranceType insuranceType,
        final String key
    ) throws Exception {
        final ChaincodeOperationResult res = chaincodeManager.invokeChaincode(
            "control-channel",
            CHAINCODE_NAME,
            "confirmInsuranceTerms",
            String.format(
                "{\"key\":\"%s\"," +
                    "\"transportCompanyMSP\":\"%s\"," +
                    "\"insuranceCompanyMSP\":\"%s\"," +
                    "\"insuranceType\":\"%s\"}",
                key,
                transportCompanyMSP,
                insuranceMSP,
                insuranceType
            )
        ).get();
        // An error flagged in the result is rethrown as the checked exception. Failures of the
        // future itself propagate as the exceptions thrown by get().
        if(res.hasError()) {
            throw new ChaincodeOperationException(res.getError());
        }
    }

    /**
     * Same request shape as confirmInsuranceTerms, but it calls the
     * confirmDistinctPolicySpecialTerms function instead.
     */
    public void confirmDistinctPolicySpecialTerms(
        final String transportCompanyMSP,
        final String insuranceMSP,
        final InsuranceType insuranceType,
        final String key
    ) throws Exception {
        final ChaincodeOperationResult res = chaincodeManager.invokeChaincode(
            "control-channel",
            CHAINCODE_NAME,
            "confirmDistinctPolicySpecialTerms",
            String.format(
                "{\"key\":\"%s\"," +
                    "\"transportCompanyMSP\":\"%s\"," +
                    "\"insuranceCompanyMSP\":\"%s\"," +
                    "\"insuranceType\":\"%s\"}",
                key,
                transportCompanyMSP,
                insuranceMSP,
                insuranceType
            )
        ).get();
        if(res.hasError()) {
            throw new ChaincodeOperationException(res.getError());
        }
    }

    /**
     * Looks up terms by key and the two organizations' MSP hashes. It returns null when the
     * chaincode answers with no payload, so callers must handle null.
     */
    public Terms getInsuranceTermsWithHash(
        final String key,
        final String transportMspHash,
        final String insuranceMspHash,
        final InsuranceType insuranceType
    ) throws Exception {
        final ChaincodeOperationResult result = chaincodeManager.queryChaincode(
            "control-channel",
            CHAINCODE_NAME,
            "getInsuranceTermsWithHash",
            String.format(
                "{\"key\":\"%s\"," +
                    "\"transportCompanyMSP\":\"%s\"," +
                    "\"insuranceCompanyMSP\":\"%s\"," +
                    "\"insuranceType\":\"%s\"}",
                key,
                transportMspHash,
                insuranceMspHash,
                insuranceType.toString()
            )
        ).get();
        // Logs only whether an error occurred, not the payload itself.
        log.debug("result: " + result.hasError());
        if(result.hasError()) {
            throw new ChaincodeOperationException(result.getError());
        }
        // Both null and zero-length payloads map to null, so Jackson never sees empty input, which
        // it would reject as having no content.
        if(result.getChaincodePayloadBytes() == null || result.getChaincodePayloadBytes().length == 0) {
            return null;
        }
        // The payload text is mapped onto Terms; a shape mismatch raises a Jackson exception that
        // escapes through the declared Exception.
        return objectMapper.readValue(result.getChaincodePayload(), Terms.class);
    }

    /**
     * Mirrors getInsuranceTermsWithHash for DistinctPolicySpecialTerms, with the same
     * null-on-empty, null-type and error rules.
     */
    public DistinctPolicySpecialTerms getDistinctPolicySpecialTermsWithHash(
        final String key,
        final String transportMspHash,
        final String insuranceMspHash,
        final InsuranceType insuranceType
    ) throws Exception {
        final ChaincodeOperationResult result = chaincodeManager.queryChaincode(
            "control-channel",
            CHAINCODE_NAME,
            "getDistinctPolicySpecialTermsWithHash",
            String.format(
                "{\"key\":\"%s\"," +
                    "\"transportCompanyMSP\":\"%s\"," +
                    "\"insuranceCompanyMSP\":\"%s\"," +
                    "\"insuranceType\":\"%s\"}",
                key,
                transportMspHash,
                insuranceMspHash,
                insuranceType.toString()
            )
        ).get();
        log.debug("result: " + result.hasError());
        if(result.hasError()) {
            throw new ChaincodeOperationException(result.getError());
        }
        if(result.getChaincodePayloadBytes() == null || result.getChaincodePayloadBytes().length == 0) {
            return null;
        }
        return objectMapper.readValue(result.getChaincodePayload(), DistinctPolicySpecialTerms.class);
    }
}

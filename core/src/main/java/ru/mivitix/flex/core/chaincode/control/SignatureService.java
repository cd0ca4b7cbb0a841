/*
 * Reads certificate data from the signature chaincode on control-channel. Two lookups go through
 * ChaincodeConnector.queryChaincodeAsync with a one-element argument array. The third goes through
 * ChaincodeManager.queryChaincode with a single string. All three block on the returned future,
 * and any failure reaches the caller as a ChaincodeOperationException.
 */
package ru.mivitix.flex.core.chaincode.control;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.ChaincodeManager;
import ru.mivitix.fabric.connector.ChaincodeOperationResult;
import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;
import ru.mivitix.flex.core.enums.SignableDoc;
import ru.mivitix.flex.core.signature.CertificateInfo;

@Service
public class SignatureService {

    private static final String CHAINCODE_NAME = "signature";
    private static final Log log = LogFactory.getLog(SignatureService.class);

    private final ChaincodeConnector chaincodeConnector;
    private final ChaincodeManager chaincodeManager;

    public SignatureService(ChaincodeConnector chaincodeConnector, ChaincodeManager chaincodeManager) {
        this.chaincodeConnector = chaincodeConnector;
        this.chaincodeManager = chaincodeManager;
    }

    /**
     * Fetches a PEM certificate by fingerprint for the organization given as cn, which is sent in
     * the MSP field.
     */
    public String getCertificate(String cn, String fingerprint) throws ChaincodeOperationException {

        String[] args = new String[1];
        args[0] = String.format("{\"certificateFingerprint\":\"%s\",\"MSP\":\"%s\"}", fingerprint, cn);

        try {
            ChaincodeOperationResult result = chaincodeConnector.queryChaincodeAsync("control-channel",CHAINCODE_NAME, "getCertificate", args).get();
            if (result.hasError()) {
                log.error("Error while getting certificate: " + result.getError());
                throw new ChaincodeOperationException(result.getError());
            }
            String pem = result.getChaincodePayload();
            // Turns literal backslash-n pairs into real line breaks, then removes every double
            // quote. For example, the payload "A\nB" becomes A, a line break, and B.
            pem = pem.replace("\\n", "\n");
            pem = pem.replace("\"", "");
            return pem;
        }
        catch (ChaincodeOperationException e) {
            throw e;
        }
        catch (Exception e) {
            log.error("Error while getting certificate: ", e);
            throw new ChaincodeOperationException(e);
        }
    }

    /**
     * Looks up certificate info for an organization and document type through the manager path;
     * signableDoc goes through %s into the docType field.
     */
    public CertificateInfo getCertificateInfo(String cn, SignableDoc signableDoc) throws ChaincodeOperationException {
        String args = String.format("{\"MSP\":\"%s\",\"docType\":\"%s\"}", cn, signableDoc);
        try {
            ChaincodeOperationResult result = chaincodeManager.queryChaincode(
                    "control-channel",
                    CHAINCODE_NAME,
                    "getCertificateInfo",
                    args
            ).get();
            if (result.hasError()) {
                throw new ChaincodeOperationException(result.getError());
            }
            // A new ObjectMapper is made on each call; parse failures fall into the generic catch
            // and are wrapped with their cause.
            return new ObjectMapper().readValue(result.getChaincodePayload(), CertificateInfo.class);
        }
        catch (ChaincodeOperationException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ChaincodeOperationException(e);
        }
    }

    /**
     * Overload keyed by certificate fingerprint instead of document type. It goes through the
     * connector with a one-element argument array, and its error handling matches the other
     * lookups.
     */
    public CertificateInfo getCertificateInfo(String cn, String fingerprint) throws ChaincodeOperationException {
        String[] args = new String[1];
        args[0] = String.format("{\"MSP\":\"%s\",\"certificateFingerprint\":\"%s\"}", cn, fingerprint);
        try {
            ChaincodeOperationResult result = chaincodeConnector.queryChaincodeAsync("control-channel", CHAINCODE_NAME, "getCertificateInfo", args).get();
            if (result.hasError()) {
                throw new ChaincodeOperationException(result.getError());
            }
            return new ObjectMapper().readValue(result.getChaincodePayload(), CertificateInfo.class);
        }
        catch (ChaincodeOperationException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ChaincodeOperationException(e);
        }
    }

}

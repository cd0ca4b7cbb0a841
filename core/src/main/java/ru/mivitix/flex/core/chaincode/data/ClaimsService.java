/*
 * Sends claim data to the chaincode named claims on a channel chosen by the caller and turns the
 * replies into Java values. Each public method writes its input as one JSON argument, calls the
 * connector and blocks on the result, and turns a reported chaincode error into
 * ChaincodeOperationException. The batch methods (all but processClaimResult and deleteClaim) then
 * parse the payload into a map keyed by claim UUID. The single ObjectMapper does both
 * serialization and parsing, and JSON failures are logged and rethrown as
 * ChaincodeOperationException. The class keeps no per-call state, so its methods can be called in
 * any order.
 */
package ru.mivitix.flex.core.chaincode.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import javax.validation.constraints.NotNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.ChaincodeOperationResult;
import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;
import ru.mivitix.flex.core.chaincode.LogMessageUtils;
import ru.mivitix.flex.core.entities.claim.Claim;

@Service
public class ClaimsService {
    private static final Log log = LogFactory.getLog(ClaimsService.class);

    private static final String CHAINCODE_NAME = "claims";

    private final ChaincodeConnector chaincodeConnector;
    /**
     * Built in the constructor with default settings rather than injected, so claims are written
     * and payloads read with Jackson's defaults.
     */
    private final ObjectMapper objectMapper;

    public ClaimsService(ChaincodeConnector chaincodeConnector) {
        this.chaincodeConnector = chaincodeConnector;
        objectMapper = new ObjectMapper();
    }

    /**
     * Calls the chaincode function validateClaimResultBatch through queryChaincodeAsync, whereas
     * processClaimResultBatch sends the same kind of list through invokeChaincodeAsync.
     */
    public Map<UUID, String> validateClaimResultBatch(String channelName, @NotNull List<Claim> claims)
            throws ChaincodeOperationException, ExecutionException, InterruptedException {
        try {
            // The whole list becomes one JSON array string, which is the only argument the
            // chaincode function receives.
            String[] args = new String[]{ objectMapper.writeValueAsString(claims) };

            // get() waits for the asynchronous call, so this method blocks, and ExecutionException
            // and InterruptedException from the wait go to the caller.
            ChaincodeOperationResult result = chaincodeConnector.queryChaincodeAsync(channelName, CHAINCODE_NAME, "validateClaimResultBatch", args).get();
            if (result.hasError()) {
                // A reported error ends the call here, before the payload is read, so a failed
                // call never yields a map.
                throw new ChaincodeOperationException(result.getError());
            }

            String payload = result.getChaincodePayload();
            try {
                // The JSON object keys must be UUID strings, so a key that is not a UUID, or a
                // payload that is not an object, fails here.
                return objectMapper.readValue(payload, new TypeReference<Map<UUID, String>>() { });
            } catch(IOException e) {
                // Long payloads are cut for the log: a 2500-character payload is logged as its
                // first 1000 characters plus "...", 1003 in all, while shorter ones are logged
                // whole.
                if (payload.length() > 1000) {
                    log.error(LogMessageUtils.makeUnparsableJsonErrorMessage(payload.substring(0, 1000) + "...", new TypeReference<Map<UUID, String>>(){ }), e);
                } else {
                    log.error(LogMessageUtils.makeUnparsableJsonErrorMessage(payload, new TypeReference<Map<UUID, String>>(){ }), e);
                }
                throw new ChaincodeOperationException(e);
            }
        } catch(JsonProcessingException e) {
            log.error(makeJsonificationErrorMessage(claims), e);
            throw new ChaincodeOperationException(e);
        }
    }

    public Map<UUID, String> processClaimResultBatch(String channelName, @NotNull List<Claim> claims)
            throws ChaincodeOperationException, ExecutionException, InterruptedException {
        try {
            String[] args = new String[]{ objectMapper.writeValueAsString(claims) };

            // Same flow as validateClaimResultBatch, but it uses invokeChaincodeAsync where the
            // validate methods use queryChaincodeAsync.
            ChaincodeOperationResult result = chaincodeConnector.invokeChaincodeAsync(channelName, CHAINCODE_NAME, "processClaimResultBatch", args).get();
            if (result.hasError()) {
                throw new ChaincodeOperationException(result.getError());
            }

            String payload = result.getChaincodePayload();
            try {
                return objectMapper.readValue(payload, new TypeReference<Map<UUID, String>>() { });
            } catch(IOException e) {
                if (payload.length() > 1000) {
                    log.error(LogMessageUtils.makeUnparsableJsonErrorMessage(payload.substring(0, 1000) + "...", new TypeReference<Map<UUID, String>>(){ }), e);
                } else {
                    log.error(LogMessageUtils.makeUnparsableJsonErrorMessage(payload, new TypeReference<Map<UUID, String>>(){ }), e);
                }
                throw new ChaincodeOperationException(e);
            }
        } catch (JsonProcessingException e) {
            log.error(makeJsonificationErrorMessage(claims), e);
            throw new ChaincodeOperationException(e);
        }
    }

    /**
     * Only the error flag of the result is checked and any payload is ignored, so nothing is
     * returned to the caller.
     */
    public void processClaimResult(String channelName, @NotNull Claim claim)
            throws ChaincodeOperationException, ExecutionException, InterruptedException {
        try {
            String[] args = new String[]{objectMapper.writeValueAsString(claim)};

            ChaincodeOperationResult result = chaincodeConnector.invokeChaincodeAsync(channelName, CHAINCODE_NAME, "processClaimResult", args).get();
            if (result.hasError()) {
                throw new ChaincodeOperationException(result.getError());
            }
        } catch (JsonProcessingException e) {
            // Logs the whole claim through toString, unlike the batch methods, which log only the
            // size and the first claim.
            log.error(String.format("Unable to jsonify claim: %s", claim.toString()), e);
            throw new ChaincodeOperationException(e);
        }
    }

    public Map<UUID, String> validateClaimBatch(String channelName, List<Claim> claims)
            throws ChaincodeOperationException, ExecutionException, InterruptedException {
        try {
            String[] args = new String[]{ objectMapper.writeValueAsString(claims) };

            ChaincodeOperationResult result = chaincodeConnector.queryChaincodeAsync(channelName, CHAINCODE_NAME, "validateClaimBatch", args).get();
            if (result.hasError()) {
                throw new ChaincodeOperationException(result.getError());
            }

            String payload = result.getChaincodePayload();
            try {
                return objectMapper.readValue(payload, new TypeReference<Map<UUID, String>>() { });
            } catch(IOException e) {
                if (payload.length() > 1000) {
                    log.error(LogMessageUtils.makeUnparsableJsonErrorMessage(payload.substring(0, 1000) + "...", new TypeReference<Map<UUID, String>>(){ }), e);
                } else {
                    log.error(LogMessageUtils.makeUnparsableJsonErrorMessage(payload, new TypeReference<Map<UUID, String>>(){ }), e);
                }
                throw new ChaincodeOperationException(e);
            }
        } catch(JsonProcessingException e) {
            log.error(makeJsonificationErrorMessage(claims), e);
            throw new ChaincodeOperationException(e);
        }
    }

    public void deleteClaim(String channelName, UUID uid)
            throws ChaincodeOperationException, ExecutionException, InterruptedException {
        // The argument is hand-built JSON of the form {"id":"<uuid>"}; a UUID string holds only
        // hex digits and hyphens, so no escaping is needed. A null uid throws NullPointerException
        // before any chaincode call.
        String[] args = new String[]{ String.format("{\"id\":\"%s\"}", uid.toString()) };

        ChaincodeOperationResult result = chaincodeConnector.invokeChaincodeAsync(channelName, CHAINCODE_NAME, "deleteClaim", args).get();
        if (result.hasError()) {
            throw new ChaincodeOperationException(result.getError());
        }
    }

    /**
     * Invokes putClaimBatch with the whole list and returns the chaincode's map keyed by claim
     * UUID, with the same error and parse handling as processClaimResultBatch.
     */
    public Map<UUID, String> putClaimBatch(String channelName, List<Claim> claims)
            throws ChaincodeOperationException, ExecutionException, InterruptedException {
        try {
            String[] args = new String[]{ objectMapper.writeValueAsString(claims) };

            ChaincodeOperationResult result = chaincodeConnector.invokeChaincodeAsync(channelName, CHAINCODE_NAME, "putClaimBatch", args).get();
            if (result.hasError()) {
                throw new ChaincodeOperationException(result.getError());
            }

            String payload = result.getChaincodePayload();
            try {
                return objectMapper.readValue(payload, new TypeReference<Map<UUID, String>>() { });
            } catch(IOException e) {
                if (payload.length() > 1000) {
                    log.error(LogMessageUtils.makeUnparsableJsonErrorMessage(payload.substring(0, 1000) + "...", new TypeReference<Map<UUID, String>>(){ }), e);
                } else {
                    log.error(LogMessageUtils.makeUnparsableJsonErrorMessage(payload, new TypeReference<Map<UUID, String>>(){ }), e);
                }
                throw new ChaincodeOperationException(e);
            }
        } catch(JsonProcessingException e) {
            log.error(makeJsonificationErrorMessage(claims), e);
            throw new ChaincodeOperationException(e);
        }
    }

    private String makeJsonificationErrorMessage(List<Claim> claims) {
        // Reports the size and only the first claim, keeping the log line short for large batches;
        // it reads claims.get(0), so the list must hold at least one claim.
        return String.format("Unable to jsonify list of claims:\n\tsize:  %d\n\tfirst: %s", claims.size(), claims.get(0).toString());
    }
}

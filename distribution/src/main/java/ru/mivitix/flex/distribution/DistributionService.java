/*
 * Queries the "conditions" chaincode on "control-channel" for distribution settings: either one
 * record by uid and transport company MSP, or the settings currently in force for an MSP. Each
 * call packs its arguments into a single JSON object string and blocks on the asynchronous query
 * with get(). A result that reports an error is turned into a ChaincodeOperationException.
 */
package ru.mivitix.flex.distribution;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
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

@Service
public class DistributionService {

    private static final Log log = LogFactory.getLog(DistributionService.class);
    private static final String CHAINCODE_NAME = "conditions";

    private final ChaincodeConnector chaincodeConnector;
    private final ObjectMapper objectMapper;

    public DistributionService(ChaincodeConnector chaincodeConnector) {
        this.chaincodeConnector = chaincodeConnector;
        // The mapper is built here with Jackson defaults rather than injected, so date handling
        // for DistributionSettings comes only from that class's own field annotations.
        objectMapper = new ObjectMapper();
    }

    public DistributionSettings getDistributionSettings(@NotNull UUID uid, @NotNull String transportCompanyMSP)
            throws ChaincodeOperationException, ExecutionException, InterruptedException {
        // built through Jackson so that values are escaped properly
        String[] args = {objectMapper.createObjectNode()
                .put("uid", uid.toString())
                .put("transportCompanyMSP", transportCompanyMSP)
                .toString()};
        ChaincodeOperationResult result = chaincodeConnector.queryChaincodeAsync(
                "control-channel", CHAINCODE_NAME, "getDistributionSettings", args).get();
        // The error check runs before any payload handling, so a failed query never reaches
        // parsing.
        if (result.hasError()){
            throw new ChaincodeOperationException(result.getError());
        }
        String payload = result.getChaincodePayload();
        // A missing or zero-length payload means no such settings exist and yields null instead of
        // a parse attempt. The test uses the byte form, although the string form was already read
        // above.
        if (result.getChaincodePayloadBytes() == null || result.getChaincodePayloadBytes().length == 0) {
            return null;
        } else {
            try {
                return objectMapper.readValue(payload, DistributionSettings.class);
            } catch (IOException e) {
                log.error(LogMessageUtils.makeUnparsableJsonErrorMessage(payload, DistributionSettings.class), e);
                // The raw payload is logged for diagnosis and the parse failure is rethrown
                // wrapped, so callers handle a single exception type for both chaincode and format
                // failures.
                throw new ChaincodeOperationException(e);
            }
        }
    }

    public String getActualDistributionSettings(@NotNull String transportCompanyMSP)
            throws ChaincodeOperationException, ExecutionException, InterruptedException {
        String[] args = {objectMapper.createObjectNode()
                .put("transportCompanyMSP", transportCompanyMSP)
                .toString()};
        ChaincodeOperationResult result = chaincodeConnector.queryChaincodeAsync(
                "control-channel", CHAINCODE_NAME, "getActualDistributionSettings", args).get();
        if (result.hasError()){
            throw new ChaincodeOperationException(result.getError());
        }
        // Unlike getDistributionSettings, the payload comes back as raw JSON text with no empty
        // check and no parsing.
        return result.getChaincodePayload();
    }
}

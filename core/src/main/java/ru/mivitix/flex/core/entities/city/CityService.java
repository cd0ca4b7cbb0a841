/*
 * Stores a City point through the "insurance" chaincode. The City is written as JSON, passed as
 * the only argument of "putCityPoint" on the chosen channel, and the call waits for the
 * asynchronous result.
 */
package ru.mivitix.flex.core.entities.city;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.ExecutionException;

import javax.validation.constraints.NotNull;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.ChaincodeOperationResult;
import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;

@Service
public class CityService {

    private static final Log log = LogFactory.getLog(CityService.class);

    private static final String CHAINCODE_NAME = "insurance";

    private final ChaincodeConnector chaincodeConnector;

    private final ObjectMapper objectMapper;

    public CityService(ChaincodeConnector chaincodeConnector) {
        this.chaincodeConnector = chaincodeConnector;
        // One mapper is built per service and reused for every call.
        this.objectMapper = new ObjectMapper();
    }

    public void putCityPoint(final String channelName, @NotNull City city) throws ChaincodeOperationException, ExecutionException, InterruptedException {
        try {
            String[] args = new String[]{objectMapper.writeValueAsString(city)};
            ChaincodeOperationResult result = chaincodeConnector.invokeChaincodeAsync(channelName, CHAINCODE_NAME, "putCityPoint", args).get();
            // A result flagged with an error becomes a ChaincodeOperationException, the same type
            // used for a JSON failure, so callers handle one exception for both. Failures of the
            // future itself surface as ExecutionException or InterruptedException.
            if(result.hasError()) {
                throw new ChaincodeOperationException(result.getError());
            }
        } catch (JsonProcessingException e) {
            throw new ChaincodeOperationException(e);
        }
    }
}

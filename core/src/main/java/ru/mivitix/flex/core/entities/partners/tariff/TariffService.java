/*
 * Talks to the conditions chaincode on the control-channel through ChaincodeConnector:
 * confirmTariff invokes a transaction, and getTariff queries one tariff and maps the JSON payload
 * to Tariff with Jackson. Both build a single JSON argument string, block on the returned future
 * and turn a result error into ChaincodeOperationException.
 */
package ru.mivitix.flex.core.entities.partners.tariff;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.springframework.stereotype.Service;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.ChaincodeOperationResult;
import ru.mivitix.flex.core.chaincode.ChaincodeOperationException;
import ru.mivitix.flex.core.enums.InsuranceType;

@Service
public class TariffService {
  private static final String CHAINCODE_NAME = "conditions";
  private static final Log log = LogFactory.getLog(TariffService.class);

  private final ChaincodeConnector chaincodeConnector;
  private final ObjectMapper objectMapper;

  public TariffService(ChaincodeConnector chaincodeConnector) {
    this.chaincodeConnector = chaincodeConnector;
    objectMapper = new ObjectMapper();
  }

  public void confirmTariff(String tariffKey, InsuranceType insuranceType, String transportCompanyMSP) throws InvalidArgumentException, ExecutionException, ChaincodeOperationException, InterruptedException {
    // Blocks on get() until the invoke completes, so the caller waits for the chaincode result. A
    // null insuranceType is sent as the text null by String.valueOf.
    ChaincodeOperationResult res = chaincodeConnector.invokeChaincodeAsync(
        "control-channel",
        CHAINCODE_NAME,
        "confirmTariff",
        new String[]{String.format("{\"key\":\"%s\",\"insuranceType\":\"%s\",\"transportCompanyMSP\":\"%s\"}",
            tariffKey,
            String.valueOf(insuranceType),
            transportCompanyMSP)}).get();

    if (res.hasError()) {
      throw new ChaincodeOperationException(res.getError());
    }
  }

  /**
   * The argument fields are in a different order than in confirmTariff, which a JSON reader
   * ignores. Unlike there, a null insuranceType throws NullPointerException before the call.
   */
  public Tariff getTariff(String key, String transportMsp, InsuranceType insuranceType) throws ExecutionException, InterruptedException, ChaincodeOperationException, IOException {

    ChaincodeOperationResult result = chaincodeConnector.queryChaincodeAsync("control-channel",
        CHAINCODE_NAME,
        "getTariff",
        new String[]{String.format("{\"key\":\"%s\",\"transportCompanyMSP\":\"%s\",\"insuranceType\":\"%s\"}", key, transportMsp, insuranceType.toString())}).get();
    if (result.hasError()) {
      throw new ChaincodeOperationException(result.getError());
    } else {
      // A missing or zero-length payload means nothing was found and yields null. Any other
      // payload that is not valid Tariff JSON raises IOException from readValue.
      if (result.getChaincodePayloadBytes() != null && result.getChaincodePayloadBytes().length != 0) {
        return objectMapper.readValue(result.getChaincodePayload(), Tariff.class);
      } else return null;
    }
  }
}

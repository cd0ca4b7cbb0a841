/*
 * Spring service that receives a ChaincodeConnector through constructor injection and keeps it
 * with its own ObjectMapper, under the chaincode name settings.
 */
package ru.mivitix.flex.core.chaincode.control;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

import ru.mivitix.fabric.connector.ChaincodeConnector;

@Service
public class SettingsService {
    private static final Log log = LogFactory.getLog(SettingsService.class);
    private static final String CHAINCODE_NAME = "settings";

    private final ChaincodeConnector chaincodeConnector;

    private final ObjectMapper objectMapper;

    /**
     * Spring supplies the connector through this single constructor; the ObjectMapper is created
     * here rather than injected.
     */
    public SettingsService(ChaincodeConnector chaincodeConnector) {
        this.chaincodeConnector = chaincodeConnector;
        this.objectMapper = new ObjectMapper();
    }

}

/*
 * Asks an external calculator service which insurer should receive an invoice and returns that
 * insurer's MSP code. The service address comes from the CALCULATOR_URL environment variable, read
 * once when the class loads. selectInsuranceCompany posts an empty JSON object to it, requires
 * HTTP 200 and reads the insurer_msp field of the JSON reply. Any failure is logged and rethrown
 * to the caller.
 */
package ru.mivitix.flex.transport.invoice.distribution;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service
public class DistributionManager {
    private static final Log log = LogFactory.getLog(DistributionManager.class);

    private static final String CALCULATOR_URL = System.getenv("CALCULATOR_URL");

    private final ObjectMapper objectMapper = new ObjectMapper();

    public String selectInsuranceCompany() throws Exception {
        // Checked before any connection is opened. Because the value is a static final read at
        // class load, a running process does not pick up a changed variable.
        if (CALCULATOR_URL == null)
            throw new Exception("Calculator url not defined in system env");
        try {
            log.debug("CALCULATOR_URL: " + CALCULATOR_URL);
            URL url = new URL(CALCULATOR_URL);
            HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setDoOutput(true);
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/json");

            // The request body is always the literal "{}", so the calculator receives no invoice
            // data.
            DataOutputStream wr = new DataOutputStream(httpConnection.getOutputStream());
            wr.write("{}".getBytes());
            wr.flush();
            wr.close();
            int responseCode = httpConnection.getResponseCode();
            log.debug("responseCode: " + responseCode);
            if (responseCode != 200) {
                log.error(String.format("Cannot request insurance company. Calculator status %d, response:\n%s", responseCode, httpConnection.getResponseMessage()));
                throw new Exception(String.format("Cannot request insurance company. Calculator status %d, response:\n%s", responseCode, httpConnection.getResponseMessage()));
            }
            try {
                JsonNode node = objectMapper.readTree(httpConnection.getInputStream());
                // If insurer_msp is missing, get returns null and this call throws. That error is
                // logged here and again by the outer catch before it reaches the caller.
                return node.get("insurer_msp").asText();
            } catch (Exception e) {
                log.error(String.format("Cannot parse calculator response:\n%s", httpConnection.getResponseMessage()), e);
                throw e;
            }
        } catch (Exception e) {
            log.error("Cannot request insurance company", e);
            throw e;
        }
    }
}

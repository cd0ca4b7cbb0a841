/*
 * Listens for chaincode events whose chaincode id contains "insurance" and whose event name
 * contains "NewInsurancePolicy", on every channel the connector reports, and forwards each event's
 * payload as a JSON POST to a URL taken from the environment. The URL and attempt count are read
 * once in the constructor. Each call to received posts the raw payload bytes, trying again after
 * an IOException or a non-200 reply until a 200 arrives or the attempts run out.
 */
package ru.mivitix.flex.core.entities.policy.notification;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.ChaincodeEvent;
import org.springframework.stereotype.Component;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.listeners.ChannelChaincodeEventListener;

@Component
public class NewPolicyNotificator implements ChannelChaincodeEventListener {

    private static final Log log = LogFactory.getLog(NewPolicyNotificator.class);
    private final ChaincodeConnector chaincodeConnector;
    private String callbackUrl;
    /**
     * Maximum number of POST attempts per event; zero or below means nothing is sent.
     */
    private int callbackRetries;

    public NewPolicyNotificator(ChaincodeConnector chaincodeConnector) {
        this.chaincodeConnector = chaincodeConnector;
        callbackUrl = System.getenv("NEW_POLICY_CALLBACK_URL");
        try {
            // Integer.parseInt also throws NumberFormatException on a null argument, so an unset
            // or non-numeric variable leaves the count at 0 and turns callbacks off.
            callbackRetries = Integer.parseInt(System.getenv("NEW_POLICY_CALLBACK_RETRIES"));
        } catch (NumberFormatException e) {
            callbackRetries = 0;
        }
    }

    @Override
    public void received(String channelName, BlockEvent blockEvent, ChaincodeEvent chaincodeEvent) {
        log.debug("payload: " + new String(chaincodeEvent.getPayload()));
        log.debug("callbackRetries: " + callbackRetries);
        if (callbackUrl != null && callbackRetries != 0) {

            HttpURLConnection httpConnection = null;
            DataOutputStream wr = null;

            // Each attempt opens a fresh connection. For example, with 3 attempts and replies 500
            // then 200, two POSTs are made and the loop stops.
            for (int i = 0; i < callbackRetries; i++) {
                try {
                    log.debug("callbackUrl: " + callbackUrl);
                    URL url = new URL(callbackUrl);
                    httpConnection = (HttpURLConnection) url.openConnection();

                    httpConnection.setDoOutput(true);

                    httpConnection.setRequestMethod("POST");
                    httpConnection.setRequestProperty("Content-Type", "application/json");
                    httpConnection.setRequestProperty("charset", "utf-8");

                    wr = new DataOutputStream(httpConnection.getOutputStream());
                    // The payload bytes are sent unchanged; the Content-Type header only labels
                    // them as JSON.
                    wr.write(chaincodeEvent.getPayload());
                    wr.flush();
                    wr.close();

                    int responseCode = httpConnection.getResponseCode();
                    log.debug("responseCode: " + responseCode);
                    if (responseCode == 200) break;
                } catch (IOException ioe) {
                    log.error("Cannot send policy", ioe);
                }
            }
        }
    }

    @Override
    public Pattern getChaincodeIdPattern() {
        return Pattern.compile(".*insurance.*");
    }

    @Override
    public Pattern getEventNamePattern() {
        return Pattern.compile(".*NewInsurancePolicy.*");
    }

    @Override
    public Set<String> getChannelNames() throws Exception {
        Set<String> listenableChannels = chaincodeConnector.getAllChannelNames();
        return listenableChannels;
    }
}

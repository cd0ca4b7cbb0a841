/*
 * Forwards chaincode events about signed policies to an external URL. It matches chaincode ids
 * containing "insurance" and event names containing "InsurancePolicySigned" across all channels
 * the connector returns, and posts each event payload as JSON. Settings come from
 * SIGNED_POLICY_CALLBACK_URL and SIGNED_POLICY_CALLBACK_RETRIES, read once at construction.
 * Delivery repeats after an IOException or any status other than 200, and stops at the first 200
 * or when the attempts are used up.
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
public class SignedPolicyNotificator implements ChannelChaincodeEventListener {

    private static final Log log = LogFactory.getLog(SignedPolicyNotificator.class);
    private final ChaincodeConnector chaincodeConnector;
    private String callbackUrl;
    /**
     * Upper bound on delivery attempts per event; 0 from a missing or unparseable variable, or any
     * negative value, means no request is made.
     */
    private int callbackRetries;

    public SignedPolicyNotificator(ChaincodeConnector chaincodeConnector) {
        this.chaincodeConnector = chaincodeConnector;
        callbackUrl = System.getenv("SIGNED_POLICY_CALLBACK_URL");
        try {
            callbackRetries = Integer.parseInt(System.getenv("SIGNED_POLICY_CALLBACK_RETRIES"));
        } catch (NumberFormatException e) {
            callbackRetries = 0;
        }
    }

    @Override
    public void received(String channelName, BlockEvent blockEvent, ChaincodeEvent chaincodeEvent) {
        log.debug("payload: " + new String(chaincodeEvent.getPayload()));
        log.debug("callbackRetries: " + callbackRetries);
        // Both a URL and a non-zero attempt count are needed; otherwise the event is only logged.
        if (callbackUrl != null && callbackRetries != 0) {

            HttpURLConnection httpConnection = null;
            DataOutputStream wr = null;

            // An IOException in one attempt is logged and the loop moves on to the next, so with 2
            // attempts and two failed connections the event is dropped after two error logs.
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
        return Pattern.compile(".*InsurancePolicySigned.*");
    }

    @Override
    public Set<String> getChannelNames() throws Exception {
        Set<String> listenableChannels = chaincodeConnector.getAllChannelNames();
        return listenableChannels;
    }
}

/*
 * Notifies an external callback service about a claim by sending a body-less HTTP PUT to a URL
 * built from the TRANSPORT_NOTIFICATION_CALLBACK_URL environment variable and the claim uid. One
 * HttpClient is built per instance and reused for every request.
 */
package ru.mivitix.flex.transport.service;

import java.io.IOException;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.springframework.stereotype.Service;

@Service
public class NotificationService {
    private HttpClient client = HttpClientBuilder.create().build();
    private Log log = LogFactory.getLog(NotificationService.class);

    public void sendClaimNotification(UUID uid) {
        send(claimsURL(uid));
    }

    private String claimsURL(UUID uid) {
        // The base URL is read from the environment on every call and joined as base + "/claims/"
        // + uid.
        return System.getenv("TRANSPORT_NOTIFICATION_CALLBACK_URL") + "/claims/" + uid.toString();
    }

    private void send(String url) {
        HttpPut request = new HttpPut(url);
        log.info("Sending notification request to " + url);
        try {
            HttpResponse response = client.execute(request);
            log.info("Status code: " + response.getStatusLine().getStatusCode());
            // Consuming the entity releases the connection back to the client. The status code is
            // only logged, so a non-2xx reply is not treated as a failure.
            EntityUtils.consumeQuietly(response.getEntity());
        } catch (IOException e) {
            // I/O failures are logged and swallowed, so callers never learn whether the
            // notification was delivered.
            log.error("Error while sending notification request");
        }
    }
}

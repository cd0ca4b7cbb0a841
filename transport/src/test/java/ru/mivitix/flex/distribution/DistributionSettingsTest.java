/*
 * Writes distribution settings through the conditions chaincode and checks the /api/fake-calc
 * answer that follows from them. The first settings give Insurer18MSP the whole share, so every
 * call must name it. The second settings, created one second later, give no insurer any share and
 * must yield a 404 quickly. Both rows are deleted afterwards, so later tests see the seeded
 * settings again.
 */
package ru.mivitix.flex.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import ru.mivitix.flex.transport.ControlChannel;
import ru.mivitix.flex.transport.NodeTest;

/**
 * Distribution settings mirrored from conditions (distSettings -> conditions.getDistributionSettings)
 * as the stand-in calculator reads them: the newest settings in force for the own MSP,
 * insurers picked by their distribution ratio.
 */
class DistributionSettingsTest extends NodeTest {

    @Test
    void calculatorFollowsNewestSettings() throws Exception {
        // Two separate uids, so the finally block deletes exactly the rows this test added.
        UUID uid = UUID.randomUUID();
        UUID noShare = UUID.randomUUID();
        try {
            // createdDateTime is in epoch seconds and actualStartDate is today, so the settings
            // are in force at once. The key parts "h", "TransportMSP" and the uid make up the
            // distSettings key.
            ControlChannel.conditions(jdbc, "getDistributionSettings", String.format("{\"uid\":\"%s\",\"transportCompanyMSP\":\"TransportMSP\","
                    + "\"distribution\":{\"InsuranceMSP\":{\"distributionRatio\":0.0},\"Insurer18MSP\":{\"distributionRatio\":1.0,"
                    + "\"priceCalculationCallRatio\":1.0}},\"createdDateTime\":%d,\"actualStartDate\":\"%s\"}",
                    uid, System.currentTimeMillis() / 1000, LocalDate.now()), "distSettings", "h", "TransportMSP", uid.toString());
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            // Five calls rather than one show that with ratios 0.0 and 1.0 the draw can only land
            // on Insurer18MSP.
            for (int i = 0; i < 5; i++) {
                assertEquals("{\"insurer_msp\": \"Insurer18MSP\"}",
                        rest.postForObject("/api/fake-calc", new HttpEntity<>("{}", headers), String.class));
            }

            // settings that give no insurer a share are answered at once, not drawn from forever
            ControlChannel.conditions(jdbc, "getDistributionSettings", String.format("{\"uid\":\"%s\",\"transportCompanyMSP\":\"TransportMSP\","
                    + "\"distribution\":{\"InsuranceMSP\":{\"distributionRatio\":0.0}},\"createdDateTime\":%d,\"actualStartDate\":\"%s\"}",
                    noShare, System.currentTimeMillis() / 1000 + 1, LocalDate.now()), "distSettings", "h", "TransportMSP", noShare.toString());
            // A createdDateTime one second later makes the no-share settings the newest.
            // assertTimeoutPreemptively runs the request on another thread and fails it after 30
            // seconds, so an endless draw shows up as a failure rather than a hang.
            assertEquals(404, assertTimeoutPreemptively(Duration.ofSeconds(30), () ->
                    rest.postForEntity("/api/fake-calc", new HttpEntity<>("{}", headers), String.class)).getStatusCodeValue());
        } finally {
            // back to the seeded settings, which send every invoice to InsuranceMSP
            jdbc.update("DELETE FROM distribution_settings WHERE uid IN (?, ?)", uid, noShare);
        }
    }
}

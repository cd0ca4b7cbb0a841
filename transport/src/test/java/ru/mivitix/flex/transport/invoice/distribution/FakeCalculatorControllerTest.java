/*
 * Posts an empty JSON object to the fake calculator twice and expects InsuranceMSP as insurer_msp
 * each time, so the choice is the same on repeated calls.
 */
package ru.mivitix.flex.transport.invoice.distribution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

import ru.mivitix.flex.transport.NodeTest;

/**
 * The stand-in calculator picks the insurer by the distribution settings of this node
 * (all invoices to InsuranceMSP in the seed data), in the shape DistributionManager reads.
 */
class FakeCalculatorControllerTest extends NodeTest {

    @Test
    void calculatorPicksInsurerBySettings() {
        HttpHeaders headers = new HttpHeaders();
        // The JSON content type makes the plain "{}" string arrive as a JSON body.
        headers.setContentType(MediaType.APPLICATION_JSON);
        for (int i = 0; i < 2; i++) {
            assertEquals(Map.of("insurer_msp", "InsuranceMSP"),
                    rest.postForObject("/api/fake-calc", new HttpEntity<>("{}", headers), Map.class));
        }
    }
}

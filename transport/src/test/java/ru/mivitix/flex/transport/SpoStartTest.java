/*
 * Starts the application in SPO_MODE on a random port and checks that /api/organization answers
 * from the seed data and names the user from the X-User header. @DirtiesContext discards this
 * context afterwards, so its SPO_MODE settings are not reused by other tests.
 */
package ru.mivitix.flex.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestPropertySource;

/**
 * The start in SPO_MODE: no Fabric network, the db.test seed data loaded, and a database-only
 * job answering from it.
 */
@TestPropertySource(properties = {"SPO_MODE=true", "server.port=0"})
@DirtiesContext
class SpoStartTest extends NodeTest {

    @Test
    void spoStartAnswersFromSeedData() {
        HttpHeaders headers = new HttpHeaders();
        // currentUser in the answer takes its name from this header.
        headers.set("X-User", "operator");
        Map<?, ?> organization = rest.exchange("/api/organization", HttpMethod.GET, new HttpEntity<>(headers), Map.class).getBody();
        assertEquals("TransportMSP", organization.get("msp"));
        assertEquals(Map.of("name", "operator"), organization.get("currentUser"));
    }
}

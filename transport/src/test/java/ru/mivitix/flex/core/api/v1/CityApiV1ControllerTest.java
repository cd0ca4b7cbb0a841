/*
 * Sends a JSON city to the PUT endpoint and checks how the seeded insurance reply on DATA_CHANNEL
 * shapes the HTTP answer: first a refusal, then a success.
 */
package ru.mivitix.flex.core.api.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn.Reply;

/**
 * City points published through the insurance chaincode, on the given channel or on
 * every channel.
 */
class CityApiV1ControllerTest extends NodeTest {

    ResponseEntity<String> put(String query, String city) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.exchange("/api/v1/cityPoints" + query, HttpMethod.PUT, new HttpEntity<>(city, headers), String.class);
    }

    @Test
    void putCityPoints() {
        // A seeded 500 reaches the client as status 500, with the seeded message as the body.
        FABRIC.seed(DATA_CHANNEL, "insurance", "putCityPoint", new Reply().status(500, "city refused"));
        ResponseEntity<String> refused = put("", "{\"name\":\"Moscow\",\"kladr\":\"7700000000000\"}");
        assertEquals(500, refused.getStatusCodeValue());
        assertEquals("city refused", refused.getBody());

        // Seeding the same function again replaces the refusal, and an empty Reply lets both puts,
        // with and without the channel parameter, return 200.
        FABRIC.seed(DATA_CHANNEL, "insurance", "putCityPoint", new Reply());
        assertEquals(200, put("", "{\"name\":\"Moscow\",\"kladr\":\"7700000000000\"}").getStatusCodeValue());
        assertEquals(200, put("?channel=" + DATA_CHANNEL, "{\"name\":\"Tver\",\"kladr\":\"6900000100000\"}").getStatusCodeValue());
    }
}

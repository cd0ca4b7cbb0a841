package ru.mivitix.flex.transport.tariff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import ru.mivitix.flex.transport.ControlChannel;
import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn;

/**
 * Tariffs mirrored from conditions (tariff -> conditions.getTariff), read as actual,
 * candidate or latest, and confirmed through conditions.confirmTariff.
 */
class TariffTest extends NodeTest {

    /**
     * Builds a tariff in the JSON shape the chaincode returns. The insurer flag sets only
     * InsuranceMSP's confirmation, and extraData's note repeats the key so a read can be matched
     * to its tariff.
     */
    private static String tariff(String key, String transportMsp, String type, String start, long created,
                                 boolean transport, boolean zunami, boolean insurer) {
        return String.format("{\"key\":\"%s\",\"TransportMSP\":\"%s\",\"insuranceType\":\"%s\",\"createdDateTime\":%d,"
                        + "\"actualStartDate\":\"%s\",\"confirmedTransport\":%b,\"confirmedZunami\":%b,\"insuranceConfirmations\":"
                        + "{\"InsuranceMSP\":{\"confirmed\":%b,\"confirmedDateTime\":1577836800}},\"tariffLines\":[],"
                        + "\"scoringRatios\":[],\"dangerousRegions\":[],\"extraData\":{\"note\":\"%s\"}}",
                key, transportMsp, type, created, start, transport, zunami, insurer, key);
    }

    private void sync(String key, String transportMsp, String type, String start, boolean transport, boolean zunami,
                      boolean insurer) throws Exception {
        // Every synced tariff gets the same creation time. Its ledger key is the composite of
        // "tariff", "h", transport MSP, type and key.
        ControlChannel.conditions(jdbc, "getTariff", tariff(key, transportMsp, type, start, 1577836800, transport, zunami, insurer),
                "tariff", "h", transportMsp, type, key);
    }

    private String key(String url) {
        JsonNode tariff = rest.getForObject(url, JsonNode.class);
        // Returns null when the endpoint gives no body, which is how "no candidate" shows up.
        return tariff == null ? null : tariff.get("key").asText();
    }

    @Test
    void tariffsAreReadAndConfirmed() throws Exception {
        // an unconfirmed tariff that starts before the actual one (seeded tariff-cargo-1) is no candidate
        sync("t13-old", "TransportMSP", "cargo", "2019-06-01", true, false, false);
        assertNull(key("/api/tariff/cargo/candidate"));
        sync("t13-next", "TransportMSP", "cargo", "2031-01-01", true, false, false);
        // A transport-confirmed tariff starting after the actual one becomes the candidate and the
        // latest cargo tariff. The actual filter, /cargo and /actual still give the seeded
        // tariff-cargo-1.
        assertEquals("t13-next", key("/api/tariff/cargo/candidate"));
        assertEquals("t13-next", key("/api/tariff?insuranceType=cargo"));
        assertEquals("tariff-cargo-1", key("/api/tariff?status=actual&insuranceType=cargo"));
        assertEquals("tariff-cargo-1", key("/api/tariff/cargo"));
        assertEquals("tariff-cargo-1", key("/api/tariff/actual"));

        JsonNode data = graphql(rest, "{ getTariff(key: \"t13-next\", transportMsp: \"TransportMSP\", insuranceType: \"cargo\") { status "
                + "extraData transportCompanyName insuranceConfirmations { insuranceCompanyName } } findActualTariff { key } }").get("data");
        // Confirmed by transport but not by zunami or the insurer, t13-next reads as approved. The
        // company names are resolved from the MSPs.
        assertEquals("approved", data.at("/getTariff/status").asText());
        assertEquals("transport", data.at("/getTariff/transportCompanyName").asText());
        assertEquals("insurance", data.at("/getTariff/insuranceConfirmations/0/insuranceCompanyName").asText());
        assertTrue(data.at("/getTariff/extraData").asText().contains("t13-next"));
        List<String> actual = data.get("findActualTariff").findValuesAsText("key");
        // The actual list holds the actual tariff plus the newer candidate; the older unconfirmed
        // tariff is left out.
        assertTrue(actual.containsAll(List.of("tariff-cargo-1", "t13-next")) && !actual.contains("t13-old"), actual::toString);

        // the confirmation's transaction rewrites the tariff, which the node mirrors again
        FABRIC.seed(CONTROL_CHANNEL, "conditions", "getTariff", new FabricStandIn.Reply().payload(
                tariff("t13-next", "TransportMSP", "cargo", "2031-01-01", 1577836800, true, true, true)));
        FABRIC.seed(CONTROL_CHANNEL, "conditions", "confirmTariff", new FabricStandIn.Reply()
                .write(FabricStandIn.compositeKey("tariff", "h", "TransportMSP", "cargo", "t13-next"), "{}"));
        assertEquals(200, rest.exchange("/api/tariff/TransportMSP/cargo/t13-next/confirm", HttpMethod.PUT, null, String.class)
                .getStatusCodeValue());
        // Polls until the re-mirrored row has confirmed_zunami true.
        ControlChannel.await(() -> jdbc.queryForObject("SELECT confirmed_zunami FROM tariff WHERE key = 't13-next'", Boolean.class));
        // Once fully confirmed, t13-next is no longer a candidate.
        assertNull(key("/api/tariff/cargo/candidate"));

        // confirming a tariff that is not a candidate: the chaincode refuses
        FABRIC.seed(CONTROL_CHANNEL, "conditions", "confirmTariff", new FabricStandIn.Reply().status(500, "t13-old is not a candidate"));
        // REST passes the chaincode's 500 through as its own status, while the GraphQL mutation
        // returns the chaincode message as its value.
        assertEquals(500, rest.exchange("/api/tariff/TransportMSP/cargo/t13-old/confirm", HttpMethod.PUT, null, String.class)
                .getStatusCodeValue());
        assertEquals("t13-old is not a candidate", graphql(rest, "mutation { confirmTariff(tariffKey: \"t13-old\", "
                + "insuranceType: \"cargo\", transportCompanyMSP: \"TransportMSP\") }").at("/data/confirmTariff").asText());
    }

    @Test
    void statusFollowsActualTariffAndOwnConfirmation() throws Exception {
        // Five delay tariffs for a separate transport MSP, differing in start and flags. The
        // expected list ties them in order to outdated, actual, approved, review (transport
        // unconfirmed) and confirmed.
        sync("t13-s0", "Transport13MSP", "delay", "2019-01-01", true, true, true);
        sync("t13-s1", "Transport13MSP", "delay", "2020-01-01", true, true, true);
        sync("t13-s2", "Transport13MSP", "delay", "2031-01-01", true, false, false);
        sync("t13-s3", "Transport13MSP", "delay", "2032-01-01", false, true, true);
        sync("t13-s4", "Transport13MSP", "delay", "2033-01-01", true, true, true);
        JsonNode content = graphql(rest, "{ findTariff(page: 0, transportMsp: \"Transport13MSP\", insuranceType: \"delay\") "
                + "{ content { ... on Tariff { status } } } }").at("/data/findTariff/content");
        assertEquals(List.of("outdated", "actual", "approved", "review", "confirmed"), content.findValuesAsText("status"));
        // this node's own actual tariff is read without the transport MSP: t13-s1 would become its delay tariff
        jdbc.update("DELETE FROM insurance_tariff_confirmation WHERE tariffs_transport_msp = 'Transport13MSP'");
        jdbc.update("DELETE FROM tariff WHERE transport_msp = 'Transport13MSP'");
    }
}

package ru.mivitix.flex.transport.terms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

import ru.mivitix.flex.transport.ControlChannel;
import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn;

/**
 * Insurance terms mirrored from conditions (insuranceTerms ->
 * conditions.getInsuranceTermsWithHash), read as actual, candidate or latest, and confirmed
 * through conditions.confirmInsuranceTerms.
 */
class TermsTest extends NodeTest {

    private static String terms(String key, String start, boolean insurance) {
        // Only confirmedInsurance varies. The sections are stored as "10. Limits" before "2.
        // Cover", so a read in numeric order differs from both the stored order and string order.
        return String.format("{\"key\":\"%s\",\"insuranceType\":\"cargo\",\"transportCompanyMSP\":\"TransportMSP\","
                + "\"insuranceCompanyMSP\":\"Insurer14MSP\",\"createdDateTime\":1577836800,\"actualStartDate\":\"%s\","
                + "\"InsuranceSigner\":\"insurer\",\"confirmedZunami\":true,\"confirmedTransport\":true,\"confirmedInsurance\":%b,"
                + "\"termsText\":[{\"title\":\"10. Limits\",\"text\":\"a\"},{\"title\":\"2. Cover\",\"text\":\"b\"}]}", key, start, insurance);
    }

    /**
     * Both tests call this in any order. The count check together with static synchronized inserts
     * the organization and the four terms only once.
     */
    private static synchronized void sync(TermsTest test) throws Exception {
        if (test.jdbc.queryForObject("SELECT count(*) FROM terms WHERE insurance_msp = 'Insurer14MSP'", Integer.class) == 0) {
            // This organization row supplies the "insurer 14" name that GraphQL resolves.
            test.jdbc.update("INSERT INTO organization (msp, name, role, block_number) VALUES ('Insurer14MSP', 'insurer 14', 'INSURANCE', 0)");
            for (String[] t : new String[][]{{"t14-old", "2019-01-01", "false"}, {"t14-actual", "2020-01-01", "true"},
                    {"t14-later", "2030-06-01", "false"}, {"t14-next", "2031-01-01", "false"}}) {
                // Each tuple is key, start and confirmedInsurance; only t14-actual has the
                // insurer's confirmation.
                ControlChannel.conditions(test.jdbc, "getInsuranceTermsWithHash", terms(t[0], t[1], Boolean.parseBoolean(t[2])),
                        "insuranceTerms", "h", "TransportMSP", "Insurer14MSP", "cargo", t[0]);
            }
        }
    }

    private JsonNode get(String url) {
        return rest.getForObject(url, JsonNode.class);
    }

    @Test
    void termsAreReadAndConfirmed() throws Exception {
        sync(this);
        JsonNode actual = get("/api/terms/cargo/Insurer14MSP");
        assertEquals("t14-actual", actual.get("key").asText());
        // The titles come back as 2 before 10, ordered by their number.
        assertEquals(List.of("2. Cover", "10. Limits"), actual.get("termsText").findValuesAsText("title"));
        // Unfiltered, the latest terms are returned, which here are also the candidate.
        assertEquals("t14-next", get("/api/terms?insuranceType=cargo&insurance=Insurer14MSP").get("key").asText());
        assertEquals("t14-next", get("/api/terms?status=candidate&insuranceType=cargo&insurance=Insurer14MSP").get("key").asText());
        assertEquals("t14-actual", get("/api/terms?status=actual&insuranceType=cargo&insurance=Insurer14MSP").get("key").asText());
        // The status value is matched as written; "ACTUAL" gives 400.
        assertEquals(400, rest.getForEntity("/api/terms?status=ACTUAL&insuranceType=cargo&insurance=Insurer14MSP", String.class)
                .getStatusCodeValue());
        JsonNode data = graphql(rest, "{ getTerms(key: \"t14-next\", transportMsp: \"TransportMSP\", insuranceMsp: \"Insurer14MSP\", "
                + "insuranceType: \"cargo\") { status insuranceCompanyName transportCompanyName insuranceSigner } }").at("/data/getTerms");
        // Compares the whole JSON text, so field order and any extra field matter too.
        assertEquals("{\"status\":\"approved\",\"insuranceCompanyName\":\"insurer 14\",\"transportCompanyName\":\"transport\","
                + "\"insuranceSigner\":\"insurer\"}", data.toString());

        // the confirmation's transaction rewrites the terms, which the node mirrors again
        FABRIC.seed(CONTROL_CHANNEL, "conditions", "getInsuranceTermsWithHash", new FabricStandIn.Reply().payload(terms("t14-next", "2031-01-01", true)));
        // The confirm writes to the terms' composite key, making the node read them again with
        // confirmedInsurance now true.
        FABRIC.seed(CONTROL_CHANNEL, "conditions", "confirmInsuranceTerms", new FabricStandIn.Reply()
                .write(FabricStandIn.compositeKey("insuranceTerms", "h", "TransportMSP", "Insurer14MSP", "cargo", "t14-next"), "{}"));
        assertEquals(200, rest.exchange("/api/terms/TransportMSP/Insurer14MSP/cargo/t14-next/confirm", HttpMethod.PUT, null, String.class)
                .getStatusCodeValue());
        ControlChannel.await(() -> jdbc.queryForObject("SELECT confirmed_insurance FROM terms WHERE key = 't14-next'", Boolean.class));
        // On success, the GraphQL mutation returns an empty string.
        assertEquals("", graphql(rest, "mutation { confirmTerms(transportCompanyMSP: \"TransportMSP\", insuranceCompanyMSP: \"Insurer14MSP\", "
                + "insuranceType: \"cargo\", key: \"t14-next\") }").at("/data/confirmTerms").asText());

        // an unknown insurer: the chaincode refuses
        FABRIC.seed(CONTROL_CHANNEL, "conditions", "confirmInsuranceTerms", new FabricStandIn.Reply().status(500, "unknown MSP NoSuchMSP"));
        JsonNode refused = rest.exchange("/api/terms/TransportMSP/NoSuchMSP/cargo/t14-next/confirm", HttpMethod.PUT, null, JsonNode.class).getBody();
        // REST reports a refusal with a fixed message, whereas GraphQL returns the chaincode's own
        // message.
        assertEquals("{\"success\":false,\"message\":\"Terms confirm failed\"}", refused.toString());
        assertEquals("unknown MSP NoSuchMSP", graphql(rest, "mutation { confirmTerms(transportCompanyMSP: \"TransportMSP\", "
                + "insuranceCompanyMSP: \"NoSuchMSP\", insuranceType: \"cargo\", key: \"t14-next\") }").at("/data/confirmTerms").asText());
    }

    @Test
    void actualTermsListAndStatusFollowTheActualTerms() throws Exception {
        sync(this);
        JsonNode data = graphql(rest, "{ findTerms(page: 0, insuranceMsp: \"Insurer14MSP\") { content { ... on Terms { key status } } } "
                + "findActualTerms(insuranceMsp: \"Insurer14MSP\") { key } }").get("data");
        JsonNode content = data.at("/findTerms/content");
        // Only the first three are checked, since t14-next's status depends on whether the other
        // test has already confirmed it.
        assertEquals(List.of("t14-old", "t14-actual", "t14-later"), content.findValuesAsText("key").subList(0, 3));
        assertEquals(List.of("outdated", "actual", "approved"), content.findValuesAsText("status").subList(0, 3));
        // the actual terms first, then newer unconfirmed ones; older unconfirmed ones are left out
        List<String> actual = data.get("findActualTerms").findValuesAsText("key");
        assertTrue(actual.get(0).equals("t14-actual") && actual.contains("t14-later") && !actual.contains("t14-old"), actual::toString);
    }
}

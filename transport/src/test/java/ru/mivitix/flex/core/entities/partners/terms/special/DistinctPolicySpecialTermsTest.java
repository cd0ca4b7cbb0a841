/*
 * Mirrors three versions of special terms for one transport, insurer and insurance type; they
 * differ in start date and insurer confirmation. It checks how GraphQL classifies them, then
 * confirms one through the conditions chaincode and waits for the node to mirror the rewritten
 * terms. FABRIC replies are seeded before each mutation, because both the mutation's transaction
 * and the re-read that follows it go through them.
 */
package ru.mivitix.flex.core.entities.partners.terms.special;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.mivitix.flex.transport.ControlChannel;
import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn;

/**
 * Distinct-policy special terms mirrored from conditions (distinctPolicySpecialTerms ->
 * conditions.getDistinctPolicySpecialTermsWithHash), read through GraphQL and confirmed through
 * conditions.confirmDistinctPolicySpecialTerms.
 */
class DistinctPolicySpecialTermsTest extends NodeTest {

    /**
     * Every version's terms map holds a shared fragile entry plus one entry named after the key
     * itself, so the list query shows which version counts as actual. Only confirmedInsurance and
     * the start date vary between calls.
     */
    private static String terms(String key, String start, boolean insurance) {
        return String.format("{\"key\":\"%s\",\"insuranceType\":\"cargo\",\"transportCompanyMSP\":\"TransportMSP\","
                + "\"insuranceCompanyMSP\":\"Insurer15MSP\",\"createdDateTime\":1577836800,\"actualStartDate\":\"%s\","
                + "\"confirmedZunami\":true,\"confirmedTransport\":true,\"confirmedInsurance\":%b,"
                + "\"distinctPolicySpecialTerms\":{\"fragile\":\"Fragile cargo\",\"%s\":\"Valuables\"}}", key, start, insurance, key);
    }

    private void sync(String key, String start, boolean insurance) throws Exception {
        // The trailing arguments are the composite-key parts under which the terms are written,
        // with the key last. The confirmation write below uses the same parts.
        ControlChannel.conditions(jdbc, "getDistinctPolicySpecialTermsWithHash", terms(key, start, insurance),
                "distinctPolicySpecialTerms", "h", "TransportMSP", "Insurer15MSP", "cargo", key);
    }

    @Test
    void specialTermsAreReadAndConfirmed() throws Exception {
        // The insurer row is what insuranceCompanyName is expected to read as insurer 15.
        jdbc.update("INSERT INTO organization (msp, name, role, block_number) VALUES ('Insurer15MSP', 'insurer 15', 'INSURANCE', 0)");
        // The layout is: old starts earliest and is unconfirmed, actual starts later and is
        // confirmed by the insurer, and next starts years ahead and is unconfirmed.
        sync("sp15-old", "2019-01-01", false);
        sync("sp15-actual", "2020-01-01", true);
        sync("sp15-next", "2031-01-01", false);

        String filter = "transportMsp: \"TransportMSP\", insuranceMsp: \"Insurer15MSP\", insuranceType: \"cargo\"";
        JsonNode data = graphql(rest, "{ findDistinctPolicySpecialTerms(page: 0, insuranceMsp: \"Insurer15MSP\") { totalElements } "
                + "findActualDistinctPolicySpecialTerms(insuranceMsp: \"Insurer15MSP\") { key status insuranceCompanyName } "
                + "distinctPolicySpecialTermsList(" + filter + ") "
                + "getDistinctPolicySpecialTerms(key: \"sp15-old\", " + filter + ") { status } }").get("data");
        // The paged search counts all three versions, whatever their status.
        assertEquals("3", data.at("/findDistinctPolicySpecialTerms/totalElements").asText());
        // the actual terms and the unconfirmed ones from its start on; older ones are left out
        JsonNode actual = data.get("findActualDistinctPolicySpecialTerms");
        assertEquals(List.of("sp15-actual", "sp15-next"), actual.findValuesAsText("key").stream().sorted().toList());
        // The future, still unconfirmed version is reported as approved, with the insurer's name
        // taken from the organization row.
        assertTrue(actual.toString().contains("{\"key\":\"sp15-next\",\"status\":\"approved\",\"insuranceCompanyName\":\"insurer 15\"}"));
        // the keys of the actual terms' map
        String list = data.get("distinctPolicySpecialTermsList").toString();
        // Map key order is not fixed, so the check compares the length of the expected array and
        // looks for both names, instead of matching the exact string.
        assertTrue(list.length() == "[\"fragile\",\"sp15-actual\"]".length() && list.contains("\"fragile\"") && list.contains("\"sp15-actual\""), list);
        // Old starts before the confirmed actual version, so it reads as outdated.
        assertEquals("outdated", data.at("/getDistinctPolicySpecialTerms/status").asText());

        String confirm = "mutation { confirmDistinctPolicySpecialTerms(transportCompanyMSP: \"TransportMSP\", "
                + "insuranceCompanyMSP: \"Insurer15MSP\", insuranceType: \"cargo\", key: \"%s\") }";
        // the confirmation's transaction rewrites the terms, which the node mirrors again
        FABRIC.seed(CONTROL_CHANNEL, "conditions", "getDistinctPolicySpecialTermsWithHash",
                new FabricStandIn.Reply().payload(terms("sp15-next", "2031-01-01", true)));
        // The confirmation reply writes the terms' composite key. Mirroring that write re-reads
        // through getDistinctPolicySpecialTermsWithHash, which was seeded just before to return
        // the confirmed version.
        FABRIC.seed(CONTROL_CHANNEL, "conditions", "confirmDistinctPolicySpecialTerms", new FabricStandIn.Reply()
                .write(FabricStandIn.compositeKey("distinctPolicySpecialTerms", "h", "TransportMSP", "Insurer15MSP", "cargo", "sp15-next"), "{}"));
        // A successful confirmation answers an empty string.
        assertEquals("", graphql(rest, String.format(confirm, "sp15-next")).at("/data/confirmDistinctPolicySpecialTerms").asText());
        // Polls until the mirrored row shows confirmed_insurance as true.
        ControlChannel.await(() -> jdbc.queryForObject(
                "SELECT confirmed_insurance FROM distinct_policy_special_terms WHERE key = 'sp15-next'", Boolean.class));

        // terms that do not exist: the chaincode refuses
        FABRIC.seed(CONTROL_CHANNEL, "conditions", "confirmDistinctPolicySpecialTerms", new FabricStandIn.Reply().status(500, "sp15-none not found"));
        // A refused call still comes back under data, carrying the chaincode's message in place of
        // the empty string.
        assertEquals("sp15-none not found", graphql(rest, String.format(confirm, "sp15-none")).at("/data/confirmDistinctPolicySpecialTerms").asText());
    }
}

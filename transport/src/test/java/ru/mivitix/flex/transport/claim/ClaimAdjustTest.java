/*
 * Drives the claim REST endpoints and checks the chaincode calls they produce by reading each
 * call's last argument as JSON. A filed claim is committed back, then updated, commented on,
 * recalled and sent to the insurer four times, and a second claim is deleted. Captured console
 * output proves each send reached the notification callback. The other tests check the validation
 * messages and the claim number format and order.
 */
package ru.mivitix.flex.transport.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;

import ru.mivitix.flex.core.entities.claim.ClaimNumberGenerator;

/**
 * Claims filed against an invoice and its policy, numbered, updated, commented, recalled,
 * sent to the insurer (with the notification callback) and deleted, each as a claims chaincode
 * transaction on the invoice's channel.
 */
@ExtendWith(OutputCaptureExtension.class)
class ClaimAdjustTest extends ClaimNodeTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired
    private ClaimNumberGenerator claimNumberGenerator;

    /**
     * Map.of is immutable, so it is copied into a HashMap that tests can change one field at a
     * time.
     */
    private Map<String, Object> claim(UUID invoiceUid, UUID policyUid) {
        return new HashMap<>(Map.of("applicant", "Иванов", "invoiceUID", invoiceUid,
                "insurancePolicyUID", policyUid, "insuranceType", "cargo", "number", "N-1", "date", "2021-02-01",
                "requestedSum", 150000, "text", "damage"));
    }

    private Map<?, ?> file(Map<String, Object> claim) {
        return rest.postForObject("/api/v1/claim/adjust", claim, Map.class);
    }

    @Test
    void claimsAreFiledAndProgressed(CapturedOutput output) throws Exception {
        UUID invoiceUid = invoice("A-1", LocalDate.of(2021, 1, 15));
        UUID policyUid = policy("POL-1");
        UUID first = UUID.fromString((String) file(claim(invoiceUid, policyUid)).get("uid"));
        String put = lastArgument("putClaim");
        Map<?, ?> sent = JSON.readValue(put, Map.class);
        // The putClaim argument carries the uid the endpoint returned as its id.
        assertEquals(first.toString(), sent.get("id"));
        assertEquals(Map.of("status", "created", "invoiceNumber", "A-1", "invoiceDate", "2021-01-15",
                "insurancePolicyNumber", "POL-1", "insuranceCompanyMSP", "InsuranceMSP"), Map.of("status", sent.get("status"),
                "invoiceNumber", sent.get("invoiceNumber"), "invoiceDate", sent.get("invoiceDate"),
                "insurancePolicyNumber", sent.get("insurancePolicyNumber"), "insuranceCompanyMSP", sent.get("insuranceCompanyMSP")));
        commit("claim", "claims", "uid", first, put);
        UUID second = UUID.fromString((String) file(claim(invoiceUid, policyUid)).get("uid"));
        String secondPut = lastArgument("putClaim");
        // Two claims on the same invoice must get different claim numbers.
        assertNotEquals(sent.get("claimNumber"), JSON.readValue(secondPut, Map.class).get("claimNumber"));
        commit("claim", "claims", "uid", second, secondPut);

        // The update starts from the first claim's sent JSON, so only requestedSum changes.
        Map<String, Object> update = JSON.readValue(put, Map.class);
        update.put("requestedSum", 90000);
        rest.put("/api/v1/claim/adjust", update);
        assertEquals(90000, JSON.readValue(lastArgument("putClaim"), Map.class).get("requestedSum"));

        UUID question = UUID.randomUUID();
        commit("claimQuestion", "claim_question", "uid", question, "{\"id\":\"" + question + "\",\"text\":\"Фото?\"}");
        assertEquals(true, rest.postForObject("/api/v1/claim/adjust/comment",
                Map.of("parentUid", question, "text", "Приложено"), Map.class).get("success"));
        // The comment names the question as its parent and the transport side as its author.
        Map<?, ?> comment = JSON.readValue(lastArgument("claimComment"), Map.class);
        assertEquals(List.of(question.toString(), "transport", "Приложено"),
                List.of(comment.get("parentUid"), comment.get("author"), comment.get("text")));

        rest.postForObject("/api/v1/claim/adjust/recall/" + first, null, Map.class);
        // Recall sends only the claim id.
        assertEquals("{\"id\":\"" + first + "\"}", lastArgument("recallClaim"));
        // More sends than the notification client's two connections a host: each must answer.
        for (int i = 0; i < 4; i++) {
            assertEquals(true, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> rest.postForObject(
                    "/api/v1/claim/adjust/sendToInsurance/" + first, null, Map.class)).get("success"));
        }
        assertEquals("{\"id\":\"" + first + "\"}", lastArgument("sendToInsurance"));
        // The logged URL is TRANSPORT_NOTIFICATION_CALLBACK_URL followed by /claims/ and the claim
        // uid.
        assertTrue(output.getOut().contains("Sending notification request to " + System.getenv("TRANSPORT_NOTIFICATION_CALLBACK_URL")
                + "/claims/" + first));
        // Splitting on the marker gives one piece more than its occurrences: four logged status
        // codes give five pieces, one per send.
        assertEquals(4, output.getOut().split("Status code: ").length - 1);
        rest.exchange("/api/v1/claim/adjust/" + second, HttpMethod.DELETE, HttpEntity.EMPTY, Map.class);
        assertEquals("{\"id\":\"" + second + "\"}", lastArgument("deleteClaim"));

        // An unknown invoice uid fails with the prefixed creation message.
        assertEquals("Claim creation failed. Invoice not found", file(claim(UUID.randomUUID(), policyUid)).get("message"));
    }

    @Test
    void claimIsCheckedAgainstItsInvoiceAndPolicy() {
        // Each invalid claim differs from a valid one in a single field, so each message belongs
        // to exactly one check.
        UUID invoiceUid = invoice("A-2", LocalDate.of(2021, 1, 15));
        UUID policyUid = policy("POL-2");
        Map<String, Object> incomplete = claim(invoiceUid, policyUid);
        incomplete.put("applicant", "");
        Map<String, Object> badReason = claim(invoiceUid, policyUid);
        badReason.put("text", "fire");
        Map<String, Object> otherType = claim(invoiceUid, policyUid);
        otherType.put("insuranceType", "delay");
        assertEquals("Claim creation failed. Incomplete claim data", file(incomplete).get("message"));
        assertEquals("Claim creation failed. Unsupported claim reason", file(badReason).get("message"));
        assertEquals("Claim creation failed. Policy not found", file(claim(invoiceUid, UUID.randomUUID())).get("message"));
        assertEquals("Claim creation failed. Insurance type doesn't match", file(otherType).get("message"));
    }

    @Test
    void claimNumbersFollowOneAnotherWithoutRepeating() {
        // null asks for the default prefix.
        String first = claimNumberGenerator.generateNumber(null);
        String second = claimNumberGenerator.generateNumber(null);
        // A default number is the prefix ПР- followed by exactly 13 digits.
        assertTrue(first.matches("ПР-\\d{13}") && second.matches("ПР-\\d{13}"), first);
        // substring(3) drops the three-character prefix, and the second number must be strictly
        // larger than the first.
        assertTrue(Long.parseLong(second.substring(3)) > Long.parseLong(first.substring(3)));
        // A given prefix replaces the default one.
        assertTrue(claimNumberGenerator.generateNumber("Б-").startsWith("Б-"));
    }
}

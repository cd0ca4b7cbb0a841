/*
 * Builds one invoice with two policy rows and two claims on it, then hangs categories, a file, a
 * question, a comment and a resolution off the first claim. It reads all of it back through the
 * claims and adjustment endpoints. Every claim row arrives through commit, so the endpoints read
 * what the sync wrote; only the policy rows are inserted directly. A random applicant keeps the
 * find and by-date counts to these two claims, even when other tests share the database.
 */
package ru.mivitix.flex.core.entities.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;

import ru.mivitix.flex.transport.claim.ClaimNodeTest;

/**
 * Claims synced from the claims chaincode, found, read with their categories, questions,
 * comments, files and resolution, listed by update date, and the reference lists.
 */
class ClaimBrowseTest extends ClaimNodeTest {

    @Test
    void claimsAreFoundAndReadWithTheirAdjustment() throws Exception {
        String applicant = "browse-" + UUID.randomUUID();
        UUID invoiceUid = invoice("B-1", LocalDate.of(2021, 1, 1));
        // One policy row per insurance type. The insurance-type endpoint later answers with
        // exactly these two types for the first claim, reached through its invoice.
        for (String type : new String[]{"cargo", "delay"}) {
            jdbc.update("INSERT INTO policy_row (invoice_uid, insurance_type, total_sum_in_kops, freight, block_number) VALUES (?, ?, 0, 0, 1)",
                    invoiceUid, type);
        }
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        for (UUID uid : new UUID[]{first, second}) {
            // Both claims carry the same applicant, invoice and updatedDateTime, which is what the
            // applicant search and the by-date listing count on.
            commit("claim", "claims", "uid", uid, "{\"id\":\"" + uid + "\",\"applicant\":\"" + applicant
                    + "\",\"invoiceUID\":\"" + invoiceUid + "\",\"status\":\"created\",\"updatedDateTime\":1557136800}");
        }
        UUID photo = UUID.randomUUID();
        UUID claimCategory = UUID.randomUUID();
        UUID question = UUID.randomUUID();
        UUID file = UUID.randomUUID();
        UUID comment = UUID.randomUUID();
        // The links form a chain: the photo and claim categories point at the first claim, the
        // file at the photo category, the question at the claim category, and the comment at the
        // question.
        commit("claimCategory", "claim_category", "uid", photo,
                "{\"id\":\"" + photo + "\",\"claimId\":\"" + first + "\",\"categoryType\":\"photo\"}");
        commit("claimCategory", "claim_category", "uid", claimCategory,
                "{\"id\":\"" + claimCategory + "\",\"claimId\":\"" + first + "\",\"categoryType\":\"claim\"}");
        commit("claimFile", "claim_file", "uid", file, "{\"id\":\"" + file
                + "\",\"claimId\":\"" + first + "\",\"categoryUid\":\"" + photo + "\",\"fileName\":\"a.jpg\"}");
        commit("claimQuestion", "claim_question", "uid", question,
                "{\"id\":\"" + question + "\",\"categoryId\":\"" + claimCategory + "\",\"text\":\"Сумма?\"}");
        commit("claimComment", "claim_comment", "uid", comment, "{\"id\":\"" + comment
                + "\",\"parentUid\":\"" + question + "\",\"text\":\"1000\"}");
        // The resolution is keyed by claim_uid rather than by a uid of its own, so it is the
        // single resolution of the first claim.
        commit("claimResolution", "claim_resolution", "claim_uid", first,
                "{\"claimUid\":\"" + first + "\",\"paidSum\":500}");

        Map<?, ?> page = rest.postForObject("/api/claims/find", Map.of("findConditions", List.of(Map.of("field",
                "applicant", "operator", "EQUALS", "compareTo", Map.of("value", applicant)))), Map.class);
        assertEquals(2, page.get("totalElements"));
        assertEquals(applicant, rest.getForObject("/api/claims/" + second, Map.class).get("applicant"));
        assertEquals("[\"cargo\",\"delay\"]", rest.getForObject("/api/claims/" + first + "/insurance-type", String.class));

        Map<?, ?> adjustment = rest.getForObject("/api/v1/claim/adjust/" + first, Map.class);
        List<Map<?, ?>> categories = (List<Map<?, ?>>) adjustment.get("categories");
        // The categories were committed photo first, yet claim is expected before photo, so this
        // pins the endpoint's own ordering. The indexes below depend on it: index 0 holds the
        // question and index 1 holds the file.
        assertEquals(List.of("claim", "photo"), List.of(((Map<?, ?>) categories.get(0).get("categoryType")).get("name"),
                ((Map<?, ?>) categories.get(1).get("categoryType")).get("name")));
        Map<?, ?> claimQuestion = (Map<?, ?>) ((List<?>) categories.get(0).get("claimQuestions")).get(0);
        assertEquals("1000", ((Map<?, ?>) ((List<?>) claimQuestion.get("claimComments")).get(0)).get("text"));
        assertEquals("a.jpg", ((Map<?, ?>) ((List<?>) categories.get(1).get("claimFiles")).get(0)).get("fileName"));
        assertEquals(500, ((Map<?, ?>) adjustment.get("resolution")).get("paidSum"));

        // The date must be the day the shared updatedDateTime falls on. Filtering by applicant
        // leaves out claims other tests updated that day.
        List<?> byDate = rest.getForObject("/api/v1/claim/adjust/getClaimsByDate/" + LocalDate.of(2019, 5, 6), List.class);
        assertEquals(2, byDate.stream().filter(c -> applicant.equals(((Map<?, ?>) c).get("applicant"))).count());
        assertEquals("damage", ((Map<?, ?>) rest.getForObject("/api/v1/claim/adjust/claimReasons", List.class).get(0)).get("name"));
        // The reason and category lists are reference data read as they stand, not written by this
        // test.
        assertEquals(6, rest.getForObject("/api/v1/claim/adjust/claimCategories", List.class).size());

        UUID unknown = UUID.randomUUID();
        // The two endpoints answer an unknown claim differently: the claims API with a 404 status,
        // and the adjustment API with a body whose message is checked while its status is left
        // unchecked.
        assertEquals(HttpStatus.NOT_FOUND, rest.getForEntity("/api/claims/" + unknown, String.class).getStatusCode());
        assertEquals("Claim not found", rest.getForObject("/api/v1/claim/adjust/" + unknown, Map.class).get("message"));
    }
}

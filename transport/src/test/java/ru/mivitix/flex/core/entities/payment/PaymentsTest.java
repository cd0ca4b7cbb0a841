/*
 * Drives bills through the payments chaincode's replies on control-channel. Each bill is seeded as
 * getBill's answer and then written in a committed block, and the node mirrors it block by block,
 * so every check first waits for the block number. The tests browse and search the mirrored bills,
 * download a bill file, sign a bill with computed signature values, mark one paid and change its
 * policy list. For each mutation, the getBill answer and the transaction's write are seeded
 * together before the call, so the block the call produces mirrors the new state.
 */
package ru.mivitix.flex.core.entities.payment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.mivitix.flex.core.db.BlockListenerTest;
import ru.mivitix.flex.core.signature.GostSigner;
import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn;

/**
 * Bills as the payments chaincode writes them: mirrored from control-channel blocks, browsed over
 * REST and GraphQL, downloaded, signed, marked paid and relinked to policies.
 */
public class PaymentsTest extends NodeTest {

    /** A bill as getBill answers it: one summary per insurance type, its policies keyed by id. */
    static String billJson(UUID id, String type, String start, String status, UUID... policies) {
        // Builds the insurancePolicies body as comma-separated entries, adding a comma only once
        // something has been appended. With no policies it stays empty and the map reads as {}.
        StringBuilder set = new StringBuilder();
        for (UUID policy : policies) {
            // %1$s reuses the policy id, so each entry maps the id to an object holding the same
            // id.
            set.append(set.length() == 0 ? "" : ",").append(String.format("\"%s\":{\"id\":\"%1$s\"}", policy));
        }
        // The sum of 700 is the total of the per-type sums, 500 for cargo and 200 for delay.
        // extraData names cargo as the bill's insurance type.
        return String.format("{\"id\":\"%s\",\"payerMSP\":\"TransportMSP\",\"recipientMSP\":\"InsuranceMSP\","
                + "\"payStatus\":\"%s\",\"billType\":\"%s\",\"periodStartDate\":\"%s\",\"sum\":700,"
                + "\"sumByType\":{\"cargo\":{\"sum\":500,\"count\":2},\"delay\":{\"sum\":200,\"count\":1}},"
                + "\"insurancePolicies\":{%s},\"extraData\":{\"insuranceType\":\"cargo\"}}", id, status, type, start, set);
    }

    static String billKey(UUID id) {
        // The key always carries TransportMSP, also in the signing test where the payer is another
        // MSP.
        return FabricStandIn.compositeKey("bill", "TransportMSP", id.toString());
    }

    /** Seeds getBill and commits a write of the bill, as the chaincode's transaction carries it; waits for its sync. */
    void syncBill(UUID id, String json) throws Exception {
        // getBill must already be seeded when the block is committed, since mirroring the written
        // key reads the bill through it.
        FABRIC.seed(CONTROL_CHANNEL, "payments", "getBill/" + id, new FabricStandIn.Reply().payload(json));
        // commit returns the block number, and awaitBlock waits on it so the row is readable
        // before the test continues.
        awaitBlock(jdbc, FABRIC.commit(CONTROL_CHANNEL, "payments", new FabricStandIn.Reply().write(billKey(id), json)));
    }

    /** The last control-channel block the program has written to the database. */
    public static long synced(JdbcTemplate jdbc) {
        // The setting holds the block number as text, and queryForObject throws if there is no
        // such row.
        return Long.parseLong(jdbc.queryForObject(
                "select value from application_settings where key = 'lastSyncedBlockNumber.control-channel'", String.class));
    }

    /** Waits until the program has written the control-channel block. */
    public static void awaitBlock(JdbcTemplate jdbc, long block) throws InterruptedException {
        BlockListenerTest.awaitSynced(jdbc, CONTROL_CHANNEL, block);
    }

    /** A policy row, as the insurance chaincode's sync leaves it. */
    UUID policy() {
        UUID id = UUID.randomUUID();
        // The totals are zero; the row only has to exist so that a bill can reference its id.
        jdbc.update("insert into policy_body (id, block_number, total_in_kops, freight, invoices_count, total_insurance_sum)"
                + " values (?, 0, 0, 0, 0, 0)", id);
        return id;
    }

    @Test
    void billsBrowseAndDownload() throws Exception {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID(), policy = policy();
        // The two bills differ in type, start date and whether they reference a policy, so each
        // search below can single one out.
        syncBill(a, billJson(a, "broker_service", "2031-02-01", "not_paid", policy));
        syncBill(b, billJson(b, "cashback_to_insurant", "2031-03-01", "not_paid"));

        List<?> all = rest.getForObject("/api/payments", List.class);
        // Other tests' bills share the table, so the list is only checked to contain both.
        assertTrue(all.stream().map(bill -> ((Map<?, ?>) bill).get("id")).toList().containsAll(List.of(a.toString(), b.toString())));
        Map<?, ?> one = rest.getForObject("/api/payments/" + a, Map.class);
        assertEquals(Map.of("sum", 500, "count", 2), ((Map<?, ?>) one.get("sumByType")).get("cargo"));
        assertEquals(Set.of(policy.toString()), ((Map<?, ?>) one.get("insurancePolicies")).keySet());
        // Both conditions must hold: type broker_service and a start date within the range. Only
        // bill a meets both, hence one result.
        Map<?, ?> found = rest.postForObject("/api/payments/find", Map.of("findConditions", List.of(
                Map.of("field", "billType", "operator", "IN", "compareTo", Map.of("value", List.of("broker_service"))),
                Map.of("field", "periodStartDate", "operator", "IN_RANGE",
                        "compareTo", Map.of("type", "date", "min", "2031-01-01", "max", "2031-12-31")))), Map.class);
        assertEquals(a.toString(), ((Map<?, ?>) ((List<?>) found.get("content")).get(0)).get("id"));
        assertEquals(1, found.get("totalElements"));

        // The GraphQL search picks the other bill by its type. getBill reads a's insurance type
        // from extraData and its summary from sumByType.
        Map<?, ?> data = graphql("{ findBill(page: 0, billType: [\"cashback_to_insurant\"], minDate: \"2031-01-01\","
                + " maxDate: \"2031-12-31\") { totalElements content { ... on Bill { id } } }"
                + " getBill(uid: \"" + a + "\") { insuranceType summary { insuranceType sum count } insurancePolicies { id } } }");
        assertEquals(List.of(Map.of("id", b.toString())), ((Map<?, ?>) data.get("findBill")).get("content"));
        Map<?, ?> bill = (Map<?, ?>) data.get("getBill");
        assertEquals("cargo", bill.get("insuranceType"));
        // Summary sums and counts come back as strings in GraphQL, and the list is compared as a
        // set because its order is not fixed.
        assertEquals(Set.of(Map.of("insuranceType", "cargo", "sum", "500", "count", "2"),
                Map.of("insuranceType", "delay", "sum", "200", "count", "1")), new HashSet<>((List<?>) bill.get("summary")));
        assertEquals(List.of(Map.of("id", policy.toString())), bill.get("insurancePolicies"));

        // The seeded payload comes back as the download body unchanged, and an id with no bill
        // gives 404.
        FABRIC.seed(CONTROL_CHANNEL, "payments", "getBillFile/" + a, new FabricStandIn.Reply().payload("DOCX"));
        assertEquals("DOCX", rest.getForObject("/api/payments/" + a + "/download?doc=act", String.class));
        assertEquals(404, rest.getForEntity("/api/payments/" + UUID.randomUUID() + "/download?doc=act", String.class)
                .getStatusCodeValue());
    }

    /** A bill document with the signature line anchors of both parties. */
    static byte[] docx() throws Exception {
        // Both resources are closed by try-with-resources. Each anchor is its own paragraph and
        // names one of the two MSPs of the signing test's bill.
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText("Bill");
            doc.createParagraph().createRun().setText("$SiglineTransportMSP");
            doc.createParagraph().createRun().setText("$SiglineInsuranceMSP");
            doc.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void billSignInfoAndSigning() throws Exception {
        UUID id = UUID.randomUUID();
        // This node is the recipient, so the bill itself is offered for signing beside act and reportact.
        String json = billJson(id, "broker_service", "2033-01-01", "not_paid").replace(
                "\"payerMSP\":\"TransportMSP\",\"recipientMSP\":\"InsuranceMSP\"", "\"payerMSP\":\"InsuranceMSP\",\"recipientMSP\":\"TransportMSP\"");
        syncBill(id, json);
        // There is one signer per party, and their boolean constructor arguments differ. Only
        // signer's fingerprint, pem and keys are used for signing below.
        GostSigner signer = new GostSigner("TransportMSP", false), payer = new GostSigner("InsuranceMSP", true);
        for (GostSigner party : List.of(signer, payer)) {
            // The seeded key embeds the MSP and docType arguments, so getCertificateInfo answers
            // each party separately.
            FABRIC.seed(CONTROL_CHANNEL, "signature", "getCertificateInfo/\"MSP\":\"" + party.msp + "\",\"docType\":\"bill\"",
                    new FabricStandIn.Reply().payload(party.certificateInfo()));
        }
        FABRIC.seed(CONTROL_CHANNEL, "signature", "getCertificate/" + signer.fingerprint, new FabricStandIn.Reply().payload(signer.pem));
        FabricStandIn.Reply file = new FabricStandIn.Reply();
        // The file is binary, so its bytes are assigned directly as a ByteString payload.
        file.payload = ByteString.copyFrom(docx());
        FABRIC.seed(CONTROL_CHANNEL, "payments", "getBillFile/" + id, file);

        // Two aliases run signInfo twice in one query. all covers every document of the bill with
        // the signer's fingerprint; wrong asks for an invoice document and is expected to answer
        // with an error naming it.
        Map<?, ?> bill = (Map<?, ?>) graphql("{ getBill(uid: \"" + id + "\") { all: signInfo(fingerprint: \"" + signer.fingerprint
                + "\") { gost signatureTime signedData { type data } } wrong: signInfo(doc: \"invoice\", fingerprint: \"AB\")"
                + " { signedData { error } } } }").get("getBill");
        assertTrue(bill.get("wrong").toString().contains("invoice"), bill.toString());
        Map<?, ?> info = (Map<?, ?>) bill.get("all");
        assertEquals("g2012", info.get("gost"));
        StringBuilder values = new StringBuilder();
        String billPart = null;
        // Each signedData entry is base64 signed info. The test signs the decoded bytes with
        // signer and collects the values in hex for the mutation.
        for (Object data : (List<?>) info.get("signedData")) {
            Map<?, ?> signed = (Map<?, ?>) data;
            byte[] signedInfo = Base64.getDecoder().decode((String) signed.get("data"));
            // The signed info follows this node's certificate, not the payer's 2001 one.
            assertTrue(new String(signedInfo).contains("gostr34102012-gostr34112012-256"), signed.toString());
            byte[] value = signer.sign(signedInfo);
            values.append(String.format("{type: \"%s\", value: \"%s\"}", signed.get("type"), DatatypeConverter.printHexBinary(value)));
            if (signed.get("type").equals("bill")) {
                // What putBillSignature carries for the bill: the same signed info, time, certificate and the value.
                billPart = String.format("\"signedData\":\"%s\",\"signDateTime\":%d,\"certFingerprint\":\"%s\",\"signature\":\"%s\"",
                        signed.get("data"), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse((String) info.get("signatureTime"))
                                .getTime() / 1000, signer.fingerprint, Base64.getEncoder().encodeToString(value));
            }
        }
        // There are three documents, bill, act and reportact, with the bill included because this
        // node is the recipient.
        assertEquals(3, ((List<?>) info.get("signedData")).size());
        String sign = "mutation { signBill(uid: \"" + id + "\", fingerprint: \"" + signer.fingerprint + "\", signatureTime: \""
                + info.get("signatureTime") + "\", signatureValue: [%s]) }";
        // A value given for an invoice document is answered with an error naming it.
        assertTrue(graphql(String.format(sign, "{type: \"invoice\", value: \"0A\"}")).get("signBill").toString().contains("invoice"));

        // replaceFirst on the opening brace puts billSignatures first in the bill JSON, holding
        // the transport signature built from billPart.
        String withSignature = json.replaceFirst("\\{", "{\"billSignatures\":{\"TRANSPORT\":{" + billPart + ",\"MSP\":\"TransportMSP\"}},");
        FABRIC.seed(CONTROL_CHANNEL, "payments", "getBill/" + id, new FabricStandIn.Reply().payload(withSignature));
        // The seed key holds billPart, so this reply matches only if the mutation sends exactly
        // this signed info, time in seconds, fingerprint and value. The hex values given to
        // signBill must therefore reach the chaincode as base64.
        FABRIC.seed(CONTROL_CHANNEL, "payments", "putBillSignature/" + billPart, new FabricStandIn.Reply().write(billKey(id), withSignature));
        // The next block number is read before the mutation, so the wait is for the block that the
        // mutation commits.
        long next = synced(jdbc) + 1;
        assertEquals("", graphql(String.format(sign, values)).get("signBill"));
        awaitBlock(jdbc, next);
        // The text after billPart's last colon is the quoted base64 signature value, which must
        // appear in the mirrored bill_signature.
        assertTrue(jdbc.queryForObject("select bill_signature::text from bill where id = ?", String.class, id)
                .contains(billPart.substring(billPart.lastIndexOf(':') + 1)));
    }

    @Test
    void billPaidAndPolicyListUpdated() throws Exception {
        UUID id = UUID.randomUUID(), p1 = policy(), p2 = policy(), p3 = policy();
        syncBill(id, billJson(id, "broker_service", "2034-01-01", "not_paid", p1));

        // This is the same bill with payStatus paid; both setBillPaid's write and the new getBill
        // answer carry it.
        String paid = billJson(id, "broker_service", "2034-01-01", "paid", p1);
        FABRIC.seed(CONTROL_CHANNEL, "payments", "getBill/" + id, new FabricStandIn.Reply().payload(paid));
        FABRIC.seed(CONTROL_CHANNEL, "payments", "setBillPaid", new FabricStandIn.Reply().write(billKey(id), paid));
        long next = synced(jdbc) + 1;
        ResponseEntity<Map> put = rest.exchange("/api/payments/" + id + "/paid", HttpMethod.PUT, HttpEntity.EMPTY, Map.class);
        // The PUT answers with a success flag in its body.
        assertEquals(true, put.getBody().get("success"));
        awaitBlock(jdbc, next);
        assertEquals("paid", jdbc.queryForObject("select pay_status from bill where id = ?", String.class, id));
        // The summaries of the updated bill replace the stored ones.
        assertEquals(2, jdbc.queryForObject("select count(*) from bill_summary where bill_id = ?", Integer.class, id));
        // An id that is not a UUID gives status 500 with success false.
        put = rest.exchange("/api/payments/42/paid", HttpMethod.PUT, HttpEntity.EMPTY, Map.class);
        assertEquals(500, put.getStatusCodeValue());
        assertEquals(false, put.getBody().get("success"));

        // p1 is dropped and p2 and p3 are added, matching what the mutation below asks for.
        String relinked = billJson(id, "broker_service", "2034-01-01", "paid", p2, p3);
        FABRIC.seed(CONTROL_CHANNEL, "payments", "getBill/" + id, new FabricStandIn.Reply().payload(relinked));
        FABRIC.seed(CONTROL_CHANNEL, "payments", "updateBillWithPolicies", new FabricStandIn.Reply().write(billKey(id), relinked));
        String update = "mutation { updateBillPolicyList(uid: \"" + id + "\", policiesToAdd: [\"" + p2 + "\", \"" + p3
                + "\"], policiesToRemove: [\"" + p1 + "\"]) }";
        assertEquals("", graphql(update).get("updateBillPolicyList"));
        // next + 1 is the block of updateBillWithPolicies, which relies on the failed PUT having
        // committed no block.
        awaitBlock(jdbc, next + 1);
        assertEquals(Set.of(p2, p3), new HashSet<>(jdbc.queryForList(
                "select insurance_policies_id from bill_insurance_policies where bill_id = ?", UUID.class, id)));

        // Once the reply is a 500, the mutation returns the chaincode's message as its result
        // instead of an empty string.
        FABRIC.seed(CONTROL_CHANNEL, "payments", "updateBillWithPolicies",
                new FabricStandIn.Reply().status(500, "policy is in another bill"));
        assertTrue(graphql(update).get("updateBillPolicyList").toString().contains("policy is in another bill"));
    }
}

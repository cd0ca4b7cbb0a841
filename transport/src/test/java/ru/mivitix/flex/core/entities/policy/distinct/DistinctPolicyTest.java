/*
 * Covers distinct policies, which are keyed by an invoice uid and an insurance type. The invoice
 * helper inserts an invoice with one policy_row and one distinct_policy row per type. The tests
 * drive the requestDistnctPolicy mutation, REST download, stamping and signing, and GraphQL
 * search, lookup and signing. Chaincode replies are seeded on FABRIC before each call that needs
 * them. Random invoice numbers keep searches limited to the rows made by the running test.
 */
package ru.mivitix.flex.core.entities.policy.distinct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackagingURIHelper;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.ResponseEntity;

import com.google.protobuf.ByteString;

import ru.mivitix.flex.core.signature.GostSigner;
import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn;

/**
 * Ordering distinct policies for an invoice's policy rows, and viewing, stamping,
 * and signing a distinct policy through REST and GraphQL.
 */
class DistinctPolicyTest extends NodeTest {

    /**
     * For each type it adds a policy_row and a distinct_policy row dated 2021-05-01. With no types
     * it leaves a bare invoice, and a repeated type inserts duplicate rows.
     */
    private UUID invoice(String number, String... insuranceTypes) {
        UUID invoice = UUID.randomUUID();
        jdbc.update("insert into invoice (uid, number, freight_in_kops, amount, net_volume, net_weight, created_date_time, "
                + "block_number) values (?, ?, 0, 1, 0, 0, now(), 1)", invoice, number);
        for (String type : insuranceTypes) {
            jdbc.update("insert into policy_row (invoice_uid, insurance_type, invoice_number, total_sum_in_kops, freight, "
                    + "channel_name, block_number) values (?, ?, ?, 0, 0, ?, 1)", invoice, type, number, DATA_CHANNEL);
            jdbc.update("insert into distinct_policy (invoice_uid, insurance_type, invoice_number, invoice_date, channel_name, "
                    + "block_number) values (?, ?, ?, '2021-05-01', ?, 1)", invoice, type, number, DATA_CHANNEL);
        }
        return invoice;
    }

    @Test
    void requestsDistinctPolicyForEachPolicyRow() {
        UUID invoice = invoice("R-" + UUID.randomUUID(), "cargo", "delay");
        // The plain key gives an empty reply to any request. The longer key targets only the call
        // whose argument holds this invoice uid with insurance type delay, and fails it with
        // status 500.
        FABRIC.seed(DATA_CHANNEL, "insurance", "requestDistinctPolicy", new FabricStandIn.Reply());
        FABRIC.seed(DATA_CHANNEL, "insurance", "requestDistinctPolicy/" + invoice + "\", \"insuranceType\":\"delay",
                new FabricStandIn.Reply().status(500, "no delay terms"));
        String mutation = "mutation { requestDistnctPolicy(invoiceUID: \"%s\", specialTermsKey: \"terms-1\", distinctPolicyKey: \"\") }";
        // One failing row is enough for the mutation to return text containing the chaincode's
        // message.
        assertTrue(((String) graphql(String.format(mutation, invoice)).get("requestDistnctPolicy")).contains("no delay terms"));
        // A second invoice has no failing seed, so both of its rows succeed and the result is an
        // empty string.
        assertEquals("", graphql(String.format(mutation, invoice("R-" + UUID.randomUUID(), "cargo", "delay"))).get("requestDistnctPolicy"));
        // An unknown invoice has no rows to request, and the result is an empty string as well.
        assertEquals("", graphql(String.format(mutation, UUID.randomUUID())).get("requestDistnctPolicy"));
    }

    @Test
    void viewsStampsAndSignsDistinctPolicy() throws Exception {
        String number = "DP-" + UUID.randomUUID();
        UUID invoice = invoice(number, "cargo", "delay");
        // With true, signed info uses gost "g2001". The insurance signer is seeded too, but its
        // object is not kept.
        GostSigner transport = new GostSigner("TransportMSP", true).seed(FABRIC);
        new GostSigner("InsuranceMSP", false).seed(FABRIC);
        FabricStandIn.Reply xlsx = new FabricStandIn.Reply();
        xlsx.payload = ByteString.copyFrom(new ClassPathResource("printing/dellin-renins-channel.xlsx").getInputStream().readAllBytes());
        FABRIC.seed(DATA_CHANNEL, "insurance", "getDistinctPolicyXlsx", xlsx);
        FABRIC.seed(DATA_CHANNEL, "insurance", "getDistinctPolicy", new FabricStandIn.Reply()
                .payload("{\"invoiceUID\":\"" + invoice + "\",\"insuranceType\":\"cargo\"}"));

        // The delay download must return exactly the seeded workbook, compared by byte count.
        assertEquals(xlsx.payload.size(), rest.getForObject("/api/distinct-policy/" + invoice + "/delay", byte[].class).length);
        assertEquals(404, rest.getForEntity("/api/distinct-policy/" + UUID.randomUUID() + "/cargo", String.class).getStatusCodeValue());
        OPCPackage stamped = OPCPackage.open(new ByteArrayInputStream(
                rest.postForObject("/api/distinct-policy/" + invoice + "/cargo/stamped", null, byte[].class)));
        assertNotNull(stamped.getPart(PackagingURIHelper.createPartName("/xl/drawings/vmlDrawing1.vml")));

        // Unlike the policy signed info, signedInfo here is a single Base64 string rather than a
        // map per document.
        Map<?, ?> info = rest.getForObject("/api/distinct-policy/" + invoice + "/cargo/signedinfo?fingerprint=" + transport.fingerprint, Map.class);
        assertEquals("g2001", info.get("gost"));
        byte[] signedInfo = Base64.getDecoder().decode((String) info.get("signedInfo"));
        assertTrue(new String(signedInfo).contains("gostr34102001-gostr3411"));
        String signature = DatatypeConverter.printHexBinary(transport.sign(signedInfo));
        // the chaincode takes only the signature made above
        FABRIC.seed(DATA_CHANNEL, "insurance", "putDistinctPolicySignature", new FabricStandIn.Reply().status(500, "bad signature"));
        FABRIC.seed(DATA_CHANNEL, "insurance", "putDistinctPolicySignature/" + Base64.getEncoder().encodeToString(
                DatatypeConverter.parseHexBinary(signature)), new FabricStandIn.Reply());
        ResponseEntity<String> signed = rest.postForEntity("/api/distinct-policy/" + invoice + "/cargo/sign", Map.of(
                "signatureTime", info.get("signatureTime"), "fingerprint", transport.fingerprint, "signature", signature), String.class);
        assertEquals(200, signed.getStatusCodeValue(), signed.getBody());
        assertEquals(500, rest.postForEntity("/api/distinct-policy/" + invoice + "/cargo/sign", Map.of("signatureTime",
                info.get("signatureTime"), "fingerprint", transport.fingerprint, "signature", "00"), String.class).getStatusCodeValue());

        Map<?, ?> data = graphql("{ findDistinctPolicy(first: 10, offset: 0, invoiceNumber: \"" + number + "\") { totalElements } "
                + "getDistinctPolicy(invoiceUID: \"" + invoice + "\", insuranceType: \"cargo\") { invoiceNumber invoice { number } "
                + "signInfo(fingerprint: \"" + transport.fingerprint + "\") { gost signatureTime signedData { type data error } } } }");
        // totalElements is 2 because the invoice number has both a cargo and a delay distinct
        // policy.
        assertEquals("2", String.valueOf(((Map<?, ?>) data.get("findDistinctPolicy")).get("totalElements")));
        Map<?, ?> policy = (Map<?, ?>) data.get("getDistinctPolicy");
        assertEquals(number, ((Map<?, ?>) policy.get("invoice")).get("number"));
        Map<?, ?> signInfo = (Map<?, ?>) policy.get("signInfo");
        // Takes the first signedData entry, which must be the xlsx data; it is signed and seeded
        // the same way as the REST signature.
        Map<?, ?> xlsxInfo = (Map<?, ?>) ((List<?>) signInfo.get("signedData")).get(0);
        assertEquals("xlsx", xlsxInfo.get("type"), String.valueOf(xlsxInfo));
        String gqlSignature = DatatypeConverter.printHexBinary(transport.sign(Base64.getDecoder().decode((String) xlsxInfo.get("data"))));
        FABRIC.seed(DATA_CHANNEL, "insurance", "putDistinctPolicySignature/" + Base64.getEncoder().encodeToString(
                DatatypeConverter.parseHexBinary(gqlSignature)), new FabricStandIn.Reply());
        assertEquals("", graphql("mutation { signDistinctPolicy(invoiceUID: \"" + invoice + "\", insuranceType: \"cargo\", fingerprint: \""
                + transport.fingerprint + "\", signatureTime: \"" + signInfo.get("signatureTime") + "\", signatureValue: [{type: \"xlsx\", "
                + "value: \"" + gqlSignature + "\"}]) }").get("signDistinctPolicy"));
    }
}

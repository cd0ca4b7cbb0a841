package ru.mivitix.flex.transport.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import ru.mivitix.flex.transport.ControlChannel;
import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn;
import stubs.fabric.FabricStandIn.Reply;

/**
 * PUT, GET and DELETE /api/v1/invoices against the insurance chaincode on the stand-in,
 * with the channel choice, the actual-tariff check and the cooling-date check they rest on.
 */
class InvoiceApiControllerTest extends NodeTest {

    /**
     * In these tests CARGO is a service with an actual tariff and DELAY one without, so DELAY
     * alone is refused.
     */
    static final String CARGO = "29bd525c-c6a1-44ad-a993-06894df2154d";
    static final String DELAY = "4723ebf6-a6ac-4fc6-8148-a94e7819c108";
    /** The first date not yet cooled: invoices dated 2024-01-09 or earlier count as cooled. */
    static final String NOT_COOLED = "[\"2024-01-10\"]";

    @BeforeEach
    void seedCooledDates() {
        // Reseeded before each test, since the put path checks an invoice's date against this
        // reply.
        FABRIC.seed(DATA_CHANNEL, "insurance", "getInvoicesCooledDates", new Reply().payload(NOT_COOLED));
    }

    /** An invoice as the API and the chaincode's public write carry it. */
    static String invoice(UUID uid, String number, String date, String msp, String services) {
        // A null msp omits insuranceCompanyMSP, so the program must pick the insurer itself.
        return "{\"uid\":\"" + uid + "\",\"number\":\"" + number + "\",\"date\":\"" + date + "\",\"senderDigest\":\"s\","
                + "\"receiverDigest\":\"r\",\"payerDigest\":\"p\",\"freightInKops\":1000,\"amount\":2,"
                + "\"declaredValueInKops\":50000," + (msp == null ? "" : "\"insuranceCompanyMSP\":\"" + msp + "\",")
                + "\"transportCompanyMSP\":\"TransportMSP\",\"services\":{" + services + "}}";
    }

    static String cargo(long sum) {
        // A CARGO entry with the given sum in kopecks.
        return "\"" + CARGO + "\":{\"totalSumInKops\":" + sum + "}";
    }

    static String key(UUID uid) {
        return FabricStandIn.compositeKey("invoice", uid.toString());
    }

    ResponseEntity<String> put(String json) {
        return rest.exchange("/api/v1/invoices", HttpMethod.PUT, json(json), String.class);
    }

    int rows(UUID... uids) {
        // Exactly two placeholders, so a single invoice is passed twice.
        return jdbc.queryForObject("select count(*) from invoice where uid in (?, ?)", Integer.class, (Object[]) uids);
    }

    void awaitRows(int count, UUID... uids) throws InterruptedException {
        ControlChannel.await(() -> rows(uids) == count);
    }

    @Test
    void putReadAndDeleteInvoices() throws Exception {
        UUID first = UUID.randomUUID();
        UUID second = UUID.randomUUID();
        String firstJson = invoice(first, "J16-1", "2025-03-01", null, cargo(700));
        String secondJson = invoice(second, "J16-2", "2025-03-02", "InsuranceMSP", cargo(800));
        // what the chaincode's putInvoice writes, mirrored into the invoice table by the block listener
        FABRIC.seed(DATA_CHANNEL, "insurance", "putInvoice", new Reply()
                .write(key(first), firstJson).write(key(second), secondJson));

        // the first invoice's insurer comes from the calculator, the second's is given
        assertEquals("/api/v1/invoices/" + first, put(firstJson).getHeaders().getLocation().toString());
        assertEquals(200, put(secondJson).getStatusCodeValue());
        awaitRows(2, first, second);

        // GET returns what getInvoice answers, with services parsed into a map keyed by service
        // id.
        FABRIC.seed(DATA_CHANNEL, "insurance", "getInvoice", new Reply().payload(secondJson));
        Map<?, ?> read = rest.getForObject("/api/v1/invoices/" + second, Map.class);
        assertEquals("J16-2", read.get("number"));
        assertEquals(Map.of(CARGO, Map.of("totalSumInKops", 800)), read.get("services"));

        // One reply holds both deletions. The second request names its insurer in a query
        // parameter and the first names none.
        FABRIC.seed(DATA_CHANNEL, "insurance", "deleteInvoice", new Reply().delete(key(first)).delete(key(second)));
        rest.delete("/api/v1/invoices/" + first);
        rest.delete("/api/v1/invoices/" + second + "?insuranceCompanyMSP=InsuranceMSP");
        awaitRows(0, first, second);
    }

    @Test
    void serviceWithoutTariffIsAcceptedOnlyBesideOneWithTariff() {
        String delay = "\"" + DELAY + "\":{\"totalSumInKops\":100}";
        ResponseEntity<String> delayOnly = put(invoice(UUID.randomUUID(), "J16-3", "2025-03-03", "InsuranceMSP", delay));
        // A tariff-less service alone and an empty services map are both refused with 400 before
        // any put.
        assertEquals(400, delayOnly.getStatusCodeValue());
        assertEquals("No actual tariffs", delayOnly.getBody());
        assertEquals(400, put(invoice(UUID.randomUUID(), "J16-4", "2025-03-03", "InsuranceMSP", "")).getStatusCodeValue());

        // putInvoice is seeded to fail, so the 500 with its marker proves the call was reached
        // once an actual tariff sits beside DELAY.
        FABRIC.seed(DATA_CHANNEL, "insurance", "putInvoice", new Reply().status(500, "put called"));
        ResponseEntity<String> both = put(invoice(UUID.randomUUID(), "J16-5", "2025-03-03", "InsuranceMSP", delay + "," + cargo(1)));
        assertEquals(500, both.getStatusCodeValue());
        assertTrue(both.getBody().contains("put called"), both.getBody());
    }

    @Test
    void invoiceMovedToAnotherInsurerStaysWhereItWasWhenRefused() throws Exception {
        UUID moved = UUID.randomUUID();
        String json = invoice(moved, "J16-7", "2025-03-03", "InsuranceMSP", cargo(1));
        // The invoice is first stored with InsuranceMSP.
        FABRIC.seed(DATA_CHANNEL, "insurance", "putInvoice", new Reply().write(key(moved), json));
        assertEquals(200, put(json).getStatusCodeValue());
        awaitRows(1, moved, moved);
        // Any deletion from the old insurer would answer "delete called". The channel row gives
        // OtherInsurerMSP a channel to move to.
        FABRIC.seed(DATA_CHANNEL, "insurance", "deleteInvoice", new Reply().status(500, "delete called"));
        jdbc.update("INSERT INTO channel (name, transport_msp, insurance_msp, block_number) VALUES ('other-insurer-channel', 'TransportMSP', 'OtherInsurerMSP', 0)");
        try {
            // refused for want of a tariff, so it is neither stored with the new insurer nor deleted from the old one
            ResponseEntity<String> refused = put(invoice(moved, "J16-7", "2025-03-03", "OtherInsurerMSP", "\"" + DELAY + "\":{\"totalSumInKops\":100}"));
            assertEquals("No actual tariffs", refused.getBody());
        } finally {
            // Removed in finally, so the extra channel never reaches other tests.
            jdbc.update("DELETE FROM channel WHERE name = 'other-insurer-channel'");
        }
    }

    @Test
    void cooledInvoiceIsNotPutButMayRequestDistinctPolicy() {
        // Both calls are seeded to fail, so a 200 means neither was reached.
        FABRIC.seed(DATA_CHANNEL, "insurance", "putInvoice", new Reply().status(500, "put called"));
        FABRIC.seed(DATA_CHANNEL, "insurance", "requestDistinctPolicy", new Reply().status(500, "distinct requested"));
        UUID cooled = UUID.randomUUID();
        // 2024-01-09 is cooled, so the put is accepted without a call to putInvoice.
        assertEquals(200, put(invoice(cooled, "J16-6", "2024-01-09", "InsuranceMSP", cargo(1))).getStatusCodeValue());

        // The flag is inserted ahead of services, and for a cooled invoice it leads to
        // requestDistinctPolicy.
        String distinct = invoice(cooled, "J16-6", "2024-01-09", "InsuranceMSP", cargo(1))
                .replace("\"services\"", "\"distinctInsurancePolicy\":true,\"services\"");
        assertTrue(put(distinct).getBody().contains("distinct requested"));
        // the first date not cooled goes to putInvoice
        assertTrue(put(invoice(cooled, "J16-6", "2024-01-10", "InsuranceMSP", cargo(1))).getBody().contains("put called"));
    }
}

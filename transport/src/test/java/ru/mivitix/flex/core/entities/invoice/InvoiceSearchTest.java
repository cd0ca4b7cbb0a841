/*
 * Commits three invoices through the fabric fixture's insurance chaincode and waits until they
 * appear in the invoice table. It then links two of them to policy rows directly in the database
 * and checks the REST read, the JSON and CSV searches and the GraphQL results. Every expected
 * total, filter, CSV line and aggregation below is derived from the loop index i, so changing the
 * seeded JSON changes them all.
 */
package ru.mivitix.flex.core.entities.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.mivitix.flex.transport.ControlChannel;
import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn;
import stubs.fabric.FabricStandIn.Reply;

/**
 * Invoices mirrored from the ledger, read and searched over REST (JSON and CSV) and
 * GraphQL, with the Invoice resolver fields and the page aggregations.
 */
class InvoiceSearchTest extends NodeTest {

    @Autowired
    private InvoiceQueryResolver resolver;

    @Test
    void readAndFindInvoices() throws Exception {
        UUID[] uids = {UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID()};
        Reply writes = new Reply();
        for (int i = 1; i <= 3; i++) {
            // Invoice i (1 to 3) gets number J19-i, date 1999-01-0i, freight i*100, amount i,
            // declared value i*1000, and one service whose totalSumInKops is i; the J19- prefix
            // lets later queries isolate these rows.
            writes.write(FabricStandIn.compositeKey("invoice", uids[i - 1].toString()), "{\"uid\":\"" + uids[i - 1]
                    + "\",\"number\":\"J19-" + i + "\",\"date\":\"1999-01-0" + i + "\",\"senderDigest\":\"s\",\"receiverDigest\":\"r\","
                    + "\"payerDigest\":\"p\",\"freightInKops\":" + i * 100 + ",\"amount\":" + i + ",\"declaredValueInKops\":" + i * 1000
                    + ",\"transportCompanyMSP\":\"TransportMSP\",\"insuranceCompanyMSP\":\"InsuranceMSP\",\"departureCityName\":\"A\","
                    + "\"arrivalCityName\":\"B\",\"services\":{\"29bd525c-c6a1-44ad-a993-06894df2154d\":{\"totalSumInKops\":" + i + "}}}");
        }
        FABRIC.commit(DATA_CHANNEL, "insurance", writes);
        // The committed writes reach the table through the node rather than this thread, so the
        // test polls until all three rows exist before adding policy data.
        ControlChannel.await(() -> jdbc.queryForObject("select count(*) from invoice where number like 'J19-%'", Integer.class) == 3);
        UUID policy = UUID.randomUUID();
        jdbc.update("insert into policy_body (id, contract_number, transport_company_name, insurance_company_name, total_in_kops,"
                + " freight, invoices_count, total_insurance_sum, block_number) values (?, 'C-19', 'transport', 'insurance', 0, 0, 0, 0, 0)", policy);
        // Invoice 0's row points at the C-19 policy body, invoice 1's row has a null
        // insurance_uid, and invoice 2 gets no row; this spread drives the read and CSV
        // expectations.
        for (int i = 0; i < 2; i++) {
            jdbc.update("insert into policy_row (invoice_uid, insurance_type, insurance_uid, insurance_number, total_sum_in_kops, freight,"
                    + " block_number) values (?, 'cargo', ?, 'C-19', 0, 0, 0)", uids[i], i == 0 ? policy : null);
        }

        Map<?, ?> read = rest.getForObject("/api/invoices/" + uids[0], Map.class);
        assertEquals(List.of("transport", "insurance", 1), List.of(read.get("transportCompany"), read.get("insuranceCompany"),
                ((List<?>) read.get("policyRows")).size()));

        String find = "{\"findConditions\":[{\"field\":\"number\",\"operator\":\"LIKE\",\"compareTo\":{\"value\":\"J19-%\"}}]}";
        assertEquals(3, rest.postForObject("/api/invoices/find?format=json", json(find), Map.class).get("totalElements"));
        // a page smaller than the result is counted again with the same linked-entity condition
        String linked = "{\"pageSize\":1,\"findConditions\":[{\"field\":\"number\",\"operator\":\"LIKE\",\"compareTo\":{\"value\":\"J19-%\"}},"
                + "{\"field\":\"services.totalSumInKops\",\"operator\":\"IN_RANGE\",\"compareTo\":{\"min\":2}}]}";
        // Only invoices 2 and 3 have a service sum of at least 2, so the total is 2 even though
        // pageSize 1 returns a single item.
        assertEquals(2, rest.postForObject("/api/invoices/find?format=json", json(linked), Map.class).get("totalElements"));
        // After the header, J19-3 has no line because it has no policy row, and J19-2's line
        // leaves the contract and company columns empty because its row names no policy; sorting
        // removes any dependence on row order.
        String csv = new String(rest.postForObject("/api/invoices/find?format=csv", json(find), byte[].class), Charset.forName("cp1251"));
        assertEquals(List.of(";1999-01-02;;;J19-2;2000;;A;B", "C-19;1999-01-01;transport;insurance;J19-1;1000;1;A;B"),
                csv.lines().skip(1).sorted().toList());

        Map<?, ?> page = (Map<?, ?>) graphql("{ findInvoice(page: 0, minDate: \"1999-01-01\", maxDate: \"1999-12-31\") { totalElements"
                + " content { ... on Invoice { number } } aggregations { sum { ... on Invoice { freightInKops amount } }"
                + " min { ... on Invoice { freightInKops date } } max { ... on Invoice { declaredValueInKops } } } } }").get("findInvoice");
        assertEquals("3", page.get("totalElements"));
        assertEquals(Map.of("number", "J19-3"), ((List<?>) page.get("content")).get(0));
        // Freight sum 100+200+300 = 600, amount sum 1+2+3 = 6, minimum freight 100 with minimum
        // date 1999-01-01, maximum declared value 3000; kop values come back as strings while
        // amount is a number.
        assertEquals(Map.of("sum", Map.of("freightInKops", "600", "amount", 6), "min", Map.of("freightInKops", "100", "date", "1999-01-01"),
                "max", Map.of("declaredValueInKops", "3000")), page.get("aggregations"));

        assertEquals(Map.of("uid", uids[0].toString(), "transportCompanyName", "transport", "insuranceCompanyName", "insurance",
                        "insurancePolicyRow", List.of(Map.of("insurancePolicyNumber", "C-19"))),
                graphql("{ getInvoice(number: \"J19-1\") { uid transportCompanyName insuranceCompanyName insurancePolicyRow"
                        + " { insurancePolicyNumber } } }").get("getInvoice"));

        // After refreshCount, the unfiltered total must equal the count of everything the invoice
        // table holds.
        resolver.refreshCount();
        long total = jdbc.queryForObject("select count(*) from invoice", Long.class);
        assertEquals(String.valueOf(total), ((Map<?, ?>) graphql("{ findInvoice(page: 0) { totalElements } }").get("findInvoice")).get("totalElements"));
    }
}

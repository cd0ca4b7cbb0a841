/*
 * Tests updateInvoice through GraphQL. Invoices are first committed to the insurance chaincode and
 * awaited in the invoice table. Each mutation is then answered by a seeded reply whose writes the
 * program mirrors, so the tests wait on table counts. A correction that has services goes to
 * makeInvoiceCorrection and one with an empty list goes to correctionDeleteInvoice, while an
 * invoice whose policy is in a bill gets code 500.
 */
package ru.mivitix.flex.transport.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import ru.mivitix.flex.transport.ControlChannel;
import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn;
import stubs.fabric.FabricStandIn.Reply;

/**
 * GraphQL updateInvoice corrects or deletes an uploaded invoice through the insurance
 * chaincode, unless a bill holds its policy; correctionsByPolicy lists the mirrored corrections.
 */
class InvoiceMutationTest extends NodeTest {

    Object update(UUID uid, String services) {
        // Number and date are fixed. services is spliced into the GraphQL input, and an empty
        // string sends an empty list.
        return graphql("mutation { updateInvoice(invoice: {uid: \"" + uid + "\", number: \"J20\", date: \"2025-03-01\","
                + " services: [" + services + "]}) { code message } }").get("updateInvoice");
    }

    int rows(String table, String column, UUID... uids) {
        // The query has exactly two placeholders, so callers must pass exactly two uids.
        return jdbc.queryForObject("select count(*) from " + table + " where " + column + " in (?, ?)", Integer.class, (Object[]) uids);
    }

    void await(int count, String table, String column, UUID... uids) throws InterruptedException {
        // Waits for an exact count, so it also waits out deletions.
        ControlChannel.await(() -> rows(table, column, uids) == count);
    }

    @Test
    void correctAndDeleteInvoicesUnlessBilled() throws Exception {
        UUID[] uids = {UUID.randomUUID(), UUID.randomUUID()};
        UUID policy = UUID.randomUUID();
        UUID[] corrections = {UUID.randomUUID(), UUID.randomUUID()};
        Reply invoices = new Reply();
        Reply[] replies = {new Reply(), new Reply()};
        for (int i = 0; i < 2; i++) {
            // Both invoices are written in one commit and awaited together.
            invoices.write(FabricStandIn.compositeKey("invoice", uids[i].toString()), "{\"uid\":\"" + uids[i] + "\",\"number\":\"J20\","
                    + "\"date\":\"2025-03-01\",\"senderDigest\":\"s\",\"receiverDigest\":\"r\",\"payerDigest\":\"p\",\"services\":{}}");
            // the chaincode records each correction; a deletion also deletes the invoice
            replies[i].write(FabricStandIn.compositeKey("invoice_correction", corrections[i].toString()), "{\"id\":\"" + corrections[i]
                    + "\",\"invoiceUID\":\"" + uids[i] + "\",\"insuranceType\":\"cargo\",\"isDeleted\":" + (i == 1)
                    + ",\"correctionPolicyUID\":\"" + policy + "\"}");
        }
        // Only the second reply deletes its invoice, so one invoice row should remain.
        replies[1].delete(FabricStandIn.compositeKey("invoice", uids[1].toString()));
        FABRIC.commit(DATA_CHANNEL, "insurance", invoices);
        await(2, "invoice", "uid", uids);

        FABRIC.seed(DATA_CHANNEL, "insurance", "makeInvoiceCorrection", replies[0]);
        // Each mutation is seeded just before it is sent; code 200 only says the call was
        // accepted.
        assertEquals(Map.of("code", 200, "message", "OK"), update(uids[0], "{insuranceType: \"cargo\", insurancePrice: 900}"));
        FABRIC.seed(DATA_CHANNEL, "insurance", "correctionDeleteInvoice", replies[1]);
        assertEquals(Map.of("code", 200, "message", "OK"), update(uids[1], ""));
        // The corrections reach the tables through the seeded writes, so the counts are awaited:
        // two corrections and one surviving invoice.
        await(2, "invoice_correction", "id", corrections);
        await(1, "invoice", "uid", uids);
        // Both corrections name the same policy, and both lists are sorted so that order plays no
        // part.
        assertEquals(List.of(uids[0].toString(), uids[1].toString()).stream().sorted().toList(), ((List<?>) graphql("{ correctionsByPolicy(uid: \""
                + policy + "\") { invoiceUID } }").get("correctionsByPolicy")).stream().map(c -> ((Map<?, ?>) c).get("invoiceUID")).sorted().toList());
    }

    @Test
    void billedPolicyBlocksCorrection() {
        UUID invoice = UUID.randomUUID();
        UUID policy = UUID.randomUUID();
        // A policy_row ties the invoice to a policy and a bill row holds that policy, which is
        // enough for refusal even though the invoice has no row of its own.
        jdbc.update("insert into policy_row (invoice_uid, insurance_type, insurance_uid, total_sum_in_kops, freight, block_number)"
                + " values (?, 'cargo', ?, 0, 0, 0)", invoice, policy);
        jdbc.update("insert into bill_insurance_policies (bill_id, insurance_policies_id) values (?, ?)", UUID.randomUUID(), policy);
        assertEquals(Map.of("code", 500, "message", "Bill exists for this invoice. Correction is not allowed."), update(invoice, ""));
    }
}

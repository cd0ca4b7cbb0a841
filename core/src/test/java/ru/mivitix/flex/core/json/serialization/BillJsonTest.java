/*
 * Builds a Bill with a paid date-time, a FileSignature, one policy and one claim. It round-trips
 * the bill through a new ObjectMapper with no modules registered and compares the fields that come
 * back.
 */
package ru.mivitix.flex.core.json.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import ru.mivitix.flex.core.entities.claim.Claim;
import ru.mivitix.flex.core.entities.payment.Bill;
import ru.mivitix.flex.core.entities.policy.InsurancePolicy;
import ru.mivitix.flex.core.signature.FileSignature;

/**
 * A bill written to JSON, as the payments chaincode receives and returns it, reads back the same:
 * its date-times, the signature time, and its policies and claims keyed by id.
 */
class BillJsonTest {

    @Test
    void billReadsBackWhatItWrites() throws Exception {
        InsurancePolicy policy = new InsurancePolicy();
        policy.setId(UUID.randomUUID());
        Claim claim = new Claim();
        claim.setUid(UUID.randomUUID());
        Bill bill = new Bill();
        bill.setId(UUID.randomUUID());
        bill.setPaidDateTime(LocalDateTime.of(2024, 3, 5, 10, 15, 30));
        // The signing time is given as epoch milliseconds, so the comparison below checks that the
        // exact millisecond value survives.
        bill.setBillSignature(new FileSignature("data", new Date(1709633730000L), "ab12", "sig", "TransportMSP"));
        bill.setInsurancePolicies(Collections.singleton(policy));
        bill.setClaims(Collections.singleton(claim));

        ObjectMapper mapper = new ObjectMapper();
        Bill read = mapper.readValue(mapper.writeValueAsString(bill), Bill.class);

        assertEquals(bill.getPaidDateTime(), read.getPaidDateTime());
        // createdDateTime was never set, so it must still be null after reading, not filled in.
        assertNull(read.getCreatedDateTime());
        assertEquals(bill.getBillSignature().getSignDateTime(), read.getBillSignature().getSignDateTime());
        // Only identifiers are compared: policies by getId and claims by getUid.
        assertEquals(policy.getId(), read.getInsurancePolicies().iterator().next().getId());
        assertEquals(claim.getUid(), read.getClaims().iterator().next().getUid());
    }
}

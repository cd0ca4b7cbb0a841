/*
 * Feeds loyalty agreements and cashback records to the node as payments chaincode writes on
 * control-channel, waits for the node to mirror them, then checks the REST views and database
 * rows. Each object is seeded first as the reply of its getter and then committed as a write of
 * its composite key. The cashback test writes only "{}", so its rows must take their contents from
 * the getter replies. Acceptance runs the other way: the REST call invokes acceptLoyalty, whose
 * seeded write the node mirrors in the next block.
 */
package ru.mivitix.flex.loyalty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static ru.mivitix.flex.core.entities.payment.PaymentsTest.awaitBlock;
import static ru.mivitix.flex.core.entities.payment.PaymentsTest.synced;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn;

/**
 * Loyalty agreements and cashback rows as the payments chaincode writes them on control-channel,
 * read and accepted over REST.
 */
class LoyaltyTest extends NodeTest {

    /** A loyalty as getLoyalty answers it; signedBroker is in epoch seconds, 0 for none. */
    static String loyaltyJson(UUID uid, long signedBroker, boolean transportSigned) {
        // %1$s reuses the uid as the contract number suffix. The loyaltyText titles are given out
        // of order ("2. Terms", "10. Payment", "1. Subject"), so a reader sorting by the leading
        // number must yield 1, 2, 10, whereas a plain string sort would put "10." before "2.".
        return String.format("{\"uid\":\"%s\",\"contractNumber\":\"DU-%1$s\",\"transportCompanyMSP\":\"TransportMSP\","
                + "\"signedBrokerDateTime\":%d,\"transportHasSignature\":%b,"
                + "\"cashbackSettings\":{\"cargo\":{\"value\":500},\"delay\":{\"value\":100}},"
                + "\"loyaltyText\":[{\"title\":\"2. Terms\",\"text\":\"b\"},{\"title\":\"10. Payment\",\"text\":\"c\"},"
                + "{\"title\":\"1. Subject\",\"text\":\"a\"}]}", uid, signedBroker, transportSigned);
    }

    static String loyaltyKey(UUID uid) {
        // The key parts are the insurer MSP, the transport MSP and the uid, under the loyalty
        // object type.
        return FabricStandIn.compositeKey("loyalty", "InsuranceMSP", "TransportMSP", uid.toString());
    }

    void syncLoyalty(UUID uid, String json) throws Exception {
        // The getLoyalty reply is seeded before the commit, so it is in place when the node
        // mirrors the written key; awaitBlock waits for the block number that commit returns.
        FABRIC.seed(CONTROL_CHANNEL, "payments", "getLoyalty", new FabricStandIn.Reply().payload(json));
        awaitBlock(jdbc, FABRIC.commit(CONTROL_CHANNEL, "payments", new FabricStandIn.Reply().write(loyaltyKey(uid), json)));
    }

    @Test
    void loyaltiesReadAndAccepted() throws Exception {
        UUID newest = UUID.randomUUID(), older = UUID.randomUUID(), unsigned = UUID.randomUUID();
        // Signed broker times of 4.0 and 4.1 billion epoch seconds lie far after the year-2000
        // rows inserted below, so newest and older must head the list in that order.
        syncLoyalty(older, loyaltyJson(older, 4_000_000_000L, false));
        syncLoyalty(unsigned, loyaltyJson(unsigned, 0, false));
        syncLoyalty(newest, loyaltyJson(newest, 4_100_000_000L, false));
        // 40 in all, half of them unsigned, in mixed order: enough for the sort to check its comparator.
        for (int i = 0; i < 37; i++) {
            // Even i gets a null signed date and no broker signature; odd i gets 2000-01-01 plus i
            // days and a broker signature.
            jdbc.update("INSERT INTO loyalty (id, transport_company_msp, signed_broker_date_time, transport_has_signature,"
                    + " broker_has_signature, block_number) VALUES (?, 'TransportMSP', ?, false, ?, 0)",
                    UUID.randomUUID(), i % 2 == 0 ? null : LocalDateTime.of(2000, 1, 1, 0, 0).plusDays(i), i % 2 == 1);
        }

        // Reading older returns its texts sorted by number and its cashback settings as nested
        // maps.
        Map<?, ?> one = rest.getForObject("/api/loyalty/" + older, Map.class);
        assertEquals(List.of("1. Subject", "2. Terms", "10. Payment"),
                ((List<?>) one.get("loyaltyText")).stream().map(text -> ((Map<?, ?>) text).get("title")).toList());
        assertEquals(Map.of("value", 500), ((Map<?, ?>) one.get("cashbackSettings")).get("cargo"));
        // /last picks the loyalty with the latest signed broker time, here newest at 4.1 billion
        // seconds.
        assertEquals(newest.toString(), rest.getForObject("/api/loyalty/last", Map.class).get("uid"));
        List<Map<?, ?>> all = rest.getForObject("/api/loyalty/all", List.class);
        assertEquals(List.of(newest.toString(), older.toString()), all.subList(0, 2).stream().map(l -> l.get("uid")).toList());
        // Null dates count as 0, so the list must run from the latest signed date down with
        // unsigned entries last. Sorting a copy in reverse and comparing it checks that order
        // across the whole list.
        List<Long> signedDates = all.stream().map(l -> l.get("signedBrokerDateTime"))
                .map(date -> date == null ? 0L : ((Number) date).longValue()).toList();
        List<Long> newestSignedFirst = new ArrayList<>(signedDates);
        newestSignedFirst.sort(Comparator.reverseOrder());
        assertEquals(newestSignedFirst, signedDates);

        // The accepted version differs only in transportHasSignature, which the mirrored row must
        // take on.
        String accepted = loyaltyJson(unsigned, 0, true);
        FABRIC.seed(CONTROL_CHANNEL, "payments", "getLoyalty", new FabricStandIn.Reply().payload(accepted));
        // acceptLoyalty's seeded reply writes the loyalty key, so the sign call produces one new
        // block to mirror.
        FABRIC.seed(CONTROL_CHANNEL, "payments", "acceptLoyalty", new FabricStandIn.Reply().write(loyaltyKey(unsigned), accepted));
        // The block after the last synced one is the one the accept commits; waiting for it
        // ensures the row is updated before it is queried.
        long next = synced(jdbc) + 1;
        assertEquals(200, rest.postForEntity("/api/loyalty/sign/" + unsigned, null, String.class).getStatusCodeValue());
        awaitBlock(jdbc, next);
        assertEquals(true, jdbc.queryForObject("select transport_has_signature from loyalty where id = ?", Boolean.class, unsigned));
        // The texts of the updated loyalty replace the stored ones.
        assertEquals(3, jdbc.queryForObject("select count(*) from loyalty_text where loyalty_id = ?", Integer.class, unsigned));

        // A random uid names no loyalty, so signing fails with 500 and success false.
        ResponseEntity<Map> unknown = rest.postForEntity("/api/loyalty/sign/" + UUID.randomUUID(), null, Map.class);
        assertEquals(500, unknown.getStatusCodeValue());
        assertEquals(false, unknown.getBody().get("success"));
        // With acceptLoyalty reseeded as a failure, the chaincode's error text must follow the
        // fixed "Loyalty update failed. " prefix.
        FABRIC.seed(CONTROL_CHANNEL, "payments", "acceptLoyalty", new FabricStandIn.Reply().status(500, "already accepted"));
        ResponseEntity<Map> rejected = rest.postForEntity("/api/loyalty/sign/" + older, null, Map.class);
        assertEquals(500, rejected.getStatusCodeValue());
        assertEquals("Loyalty update failed. already accepted", rejected.getBody().get("message"));
    }

    @Test
    void cashbackRowsMirrored() throws Exception {
        UUID settings = UUID.randomUUID(), score = UUID.randomUUID(), bill = UUID.randomUUID();
        FABRIC.seed(CONTROL_CHANNEL, "payments", "getCashbackSettings", new FabricStandIn.Reply().payload(String.format(
                "{\"id\":\"%s\",\"contractNumber\":\"DU-1\",\"value\":500,\"actualStartDate\":\"2031-01-01\","
                        + "\"transportCompanyMSP\":\"TransportMSP\",\"insuranceType\":\"cargo\"}", settings)));
        FABRIC.seed(CONTROL_CHANNEL, "payments", "getCashbackScore", new FabricStandIn.Reply().payload(String.format(
                "{\"id\":\"%s\",\"transportCompanyMSP\":\"TransportMSP\",\"reason\":\"paid_insurance_price\",\"count\":1243,"
                        + "\"insuranceType\":\"cargo\",\"direction\":\"add\",\"bill\":{\"id\":\"%s\"},\"extra\":1}", score, bill)));
        // One transaction carries both writes, and their contents are "{}", so the asserted values
        // can only come from the seeded getter replies.
        awaitBlock(jdbc, FABRIC.commit(CONTROL_CHANNEL, "payments", new FabricStandIn.Reply()
                .write(FabricStandIn.compositeKey("cashbackSettings", "TransportMSP", "cargo", settings.toString()), "{}")
                .write(FabricStandIn.compositeKey("cashbackScore", "TransportMSP", "2031", "3", score.toString()), "{}")));
        // value and count come back from the database as Long. The score's unknown "extra" field
        // is ignored, and its nested bill id lands in bill_uid.
        assertEquals(Map.of("value", 500L, "insurance_type", "cargo"),
                jdbc.queryForMap("select value, insurance_type from cashback_settings where uid = ?", settings));
        assertEquals(Map.of("count", 1243L, "direction", "add", "bill_uid", bill), jdbc.queryForMap(
                "select count, direction, bill_uid from cashback_score where uid = ?", score));
    }
}

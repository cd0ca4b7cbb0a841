package ru.mivitix.flex.core.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.jdbc.core.JdbcTemplate;

import com.google.protobuf.ByteString;

import ru.mivitix.flex.core.control.proto.OrganizationInfo;
import ru.mivitix.flex.core.enums.OrganizationType;
import ru.mivitix.flex.transport.NodeTest;
import stubs.fabric.FabricStandIn;
import stubs.fabric.FabricStandIn.Reply;

/**
 * Ledger mirroring as the start registers BlockListener: blocks committed on the stand-in become
 * rows, deletes remove them, and the counters and raw blocks can be browsed.
 */
public class BlockListenerTest extends NodeTest {

    /**
     * One block per writer: a write of its object ($U is a fresh id, $V another one). A public
     * writer builds the row from the written value; a private writer gets the seeded reply of the
     * chaincode function it queries on control-channel.
     */
    @ParameterizedTest(name = "{1} {2}")
    @CsvSource(delimiter = '|', value = {
        "data|insurance|invoice/TransportMSP/$U|{\"uid\":\"$U\",\"number\":\"S-1\",\"date\":\"2021-03-01\",\"senderDigest\":\"s\",\"receiverDigest\":\"r\",\"payerDigest\":\"p\",\"freightInKops\":1000,\"createdDateTime\":1614556800,\"transportCompanyMSP\":\"TransportMSP\",\"insuranceCompanyMSP\":\"InsuranceMSP\",\"services\":{\"$V\":{\"totalSumInKops\":\"100\"}}}||invoice|uid",
        "data|insurance|invoice_correction/$U|{\"id\":\"$U\",\"invoiceUID\":\"$V\",\"invoiceNumber\":\"S-1\",\"invoiceDate\":\"2021-03-01\",\"isDeleted\":false,\"modificationDateTime\":1614556800,\"insuranceType\":\"cargo\"}||invoice_correction|id",
        "data|insurance|insurancePolicy/by_uid/$U/contract|{\"id\":\"$U\",\"insuranceType\":\"cargo\",\"contractNumber\":\"P-1\",\"date\":\"2021-03-01\",\"startDate\":\"2021-03-01\",\"totalInKops\":100,\"createdDateTime\":1614556800,\"transportCompanyMSP\":\"TransportMSP\",\"insuranceCompanyMSP\":\"InsuranceMSP\"}||policy_body|id",
        "data|insurance|insurancePolicy_row/cargo/$V/$U|{\"invoiceUID\":\"$U\",\"insuranceUID\":\"$V\",\"insuranceNumber\":\"P-1\",\"invoiceNumber\":\"S-1\",\"invoiceDate\":\"2021-03-01\",\"totalSumInKops\":100}||policy_row|invoice_uid",
        "data|insurance|distinctPolicy/TransportMSP/InsuranceMSP/$U/cargo|{\"invoiceUID\":\"$U\",\"insuranceType\":\"cargo\",\"invoiceNumber\":\"S-1\",\"invoiceDate\":\"2021-03-01\",\"requestedDateTime\":1614556800}||distinct_policy|invoice_uid",
        "data|claims|claim/$U|{\"id\":\"$U\",\"number\":\"C-1\",\"date\":\"2021-03-01\",\"invoiceUID\":\"$V\",\"insuranceType\":\"cargo\",\"status\":\"created\",\"requestedSum\":100,\"createdDateTime\":1614556800}||claims|uid",
        "data|claims|claimCategory/$V/$U|{\"id\":\"$U\",\"claimId\":\"$V\",\"categoryType\":\"photo\",\"isConfirmed\":false}||claim_category|uid",
        "data|claims|claimQuestion/$V/$U|{\"id\":\"$U\",\"categoryId\":\"$V\",\"text\":\"q\",\"isConfirmed\":false,\"createdDateTime\":1614556800}||claim_question|uid",
        "data|claims|claimComment/$V/$U|{\"id\":\"$U\",\"parentUid\":\"$V\",\"author\":\"a\",\"text\":\"t\",\"createdDateTime\":1614556800}||claim_comment|uid",
        "data|claims|claimFile/$V/$U|{\"id\":\"$U\",\"claimId\":\"$V\",\"categoryUid\":\"$V\",\"fileName\":\"f.pdf\",\"fileHash\":\"h\",\"createdDateTime\":1614556800}||claim_file|uid",
        "data|claims|claimResolution/$U|{\"claimUid\":\"$U\",\"paidSum\":100,\"paymentNoticeNumber\":\"N-1\",\"paymentNoticeDate\":\"2021-03-01\"}||claim_resolution|claim_uid",
        "ctl|membership|orgInfo/$U|ORG||organization|msp",
        "ctl|signature|signer_cert/$U/$V|{\"userName\":\"u\",\"orgRole\":\"TRANSPORT\",\"active\":true,\"Certificate\":\"pem\"}||certificate|msp",
        "ctl|payments|bill/TransportMSP/$U|{}|getBill:{\"id\":\"$U\",\"payerMSP\":\"TransportMSP\",\"recipientMSP\":\"InsuranceMSP\",\"payStatus\":\"not_paid\",\"billType\":\"cashback_to_insurant\",\"sum\":100,\"periodStartDate\":\"2021-03-01\"}|bill|id",
        "ctl|payments|loyalty/v1/SyncMSP/$U|{}|getLoyalty:{\"uid\":\"$U\",\"contractNumber\":\"L-1\",\"contractDate\":\"2021-03-01\",\"transportCompanyMSP\":\"SyncMSP\"}|loyalty|id",
        "ctl|payments|cashbackSettings/SyncMSP/cargo/$U|{}|getCashbackSettings:{\"id\":\"$U\",\"value\":5,\"actualStartDate\":\"2021-03-01\",\"transportCompanyMSP\":\"SyncMSP\",\"insuranceType\":\"cargo\"}|cashback_settings|uid",
        "ctl|payments|cashbackScore/SyncMSP/2021/3/$U|{}|getCashbackScore:{\"id\":\"$U\",\"transportCompanyMSP\":\"SyncMSP\",\"count\":5,\"insuranceType\":\"cargo\",\"periodStartDate\":\"2021-03-01\"}|cashback_score|uid",
        "ctl|membership|channel/transport-insurance-channel|{}|getChannelInfo:{\"channelName\":\"transport-insurance-channel\",\"organizations\":{\"1\":\"TransportMSP\",\"2\":\"InsuranceMSP\"}}|channel|name",
        "ctl|conditions|tariff/v1/SyncMSP/cargo/$U|{}|getTariff:{\"key\":\"$U\",\"TransportMSP\":\"SyncMSP\",\"insuranceType\":\"cargo\",\"actualStartDate\":\"2021-03-01\"}|tariff|key",
        "ctl|conditions|insuranceTerms/v1/SyncMSP/InsuranceMSP/cargo/$U|{}|getInsuranceTermsWithHash:{\"key\":\"$U\",\"insuranceType\":\"cargo\",\"transportCompanyMSP\":\"SyncMSP\",\"insuranceCompanyMSP\":\"InsuranceMSP\",\"actualStartDate\":\"2021-03-01\"}|terms|key",
        "ctl|conditions|distinctPolicySpecialTerms/v1/SyncMSP/InsuranceMSP/cargo/$U|{}|getDistinctPolicySpecialTermsWithHash:{\"key\":\"$U\",\"insuranceType\":\"cargo\",\"transportCompanyMSP\":\"SyncMSP\",\"insuranceCompanyMSP\":\"InsuranceMSP\",\"actualStartDate\":\"2021-03-01\"}|distinct_policy_special_terms|key",
        "ctl|conditions|distSettings/v1/SyncMSP/$U|{}|getDistributionSettings:{\"uid\":\"$U\",\"transportCompanyMSP\":\"SyncMSP\",\"distribution\":{\"InsuranceMSP\":{\"distributionRatio\":1.0}},\"actualStartDate\":\"2021-03-01\"}|distribution_settings|uid",
    })
    void everyWriterMirrorsItsObject(String ch, String chaincode, String key, String value, String seed,
                                     String table, String idColumn) throws Exception {
        // Fresh ids per row keep rows from earlier rows or runs from matching the final query,
        // which expects exactly one row.
        String u = UUID.randomUUID().toString();
        String v = UUID.randomUUID().toString();
        // ctl rows commit on CONTROL_CHANNEL, and data rows on DATA_CHANNEL.
        String channel = "ctl".equals(ch) ? CONTROL_CHANNEL : DATA_CHANNEL;
        // An empty seed column reaches the method as null, because JUnit turns empty unquoted
        // CsvSource values into null, so only the rows of the private writers seed a reply.
        if (seed != null) {
            // The limit of 2 splits only at the first colon, so for getBill:{"id":...} the
            // function is getBill and every colon inside the JSON stays in the payload.
            String[] function = seed.split(":", 2);
            // Seeds always go on CONTROL_CHANNEL, where the private writers send their queries,
            // and the $U and $V placeholders get the same ids as in the key.
            FABRIC.seed(CONTROL_CHANNEL, chaincode, function[0],
                    new Reply().payload(function[1].replace("$U", u).replace("$V", v)));
        }
        // The ORG marker commits a protobuf OrganizationInfo whose MSP is the fresh id, which the
        // organization row's msp column must hold; every other value is UTF-8 JSON.
        ByteString written = "ORG".equals(value)
                ? OrganizationInfo.newBuilder().setMSP(u).setName("Sync").setRole(OrganizationType.TRANSPORT).build().toByteString()
                : ByteString.copyFromUtf8(value.replace("$U", u).replace("$V", v));
        // The key is split on slashes into object type and attributes, so claimComment/$V/$U
        // becomes compositeKey("claimComment", v, u).
        String[] parts = key.replace("$U", u).replace("$V", v).split("/");
        long block = commit(channel, chaincode, new Reply().write(
                FabricStandIn.compositeKey(parts[0], java.util.Arrays.copyOfRange(parts, 1, parts.length)), written));
        // The channel row has no UUID and is found by name, so this row passes only when
        // DATA_CHANNEL is the channel name in its seeded reply.
        String id = idColumn.equals("name") ? DATA_CHANNEL : u;
        // Casting the id column to text lets one string parameter match uuid and text columns
        // alike, and the single expected row must also record the channel and the block it came
        // from.
        assertEquals(List.of(Map.of("channel_name", channel, "block_number", block)), jdbc.queryForList(
                "SELECT channel_name, block_number FROM " + table + " WHERE " + idColumn + "::text = ?", id));
    }

    @Test
    void deleteRemovesTheRowAndAnUnknownObjectChangesNothing() throws Exception {
        String u = UUID.randomUUID().toString();
        String key = FabricStandIn.compositeKey("claimComment", "p", u);
        commit(DATA_CHANNEL, "claims", new Reply().write(key, "{\"id\":\"" + u + "\",\"text\":\"t\"}"));
        assertEquals(1, count("claim_comment", u));
        // One block deletes the comment and also writes under claimDraft, a type that no writer
        // row covers; the comment row must still be gone afterwards.
        commit(DATA_CHANNEL, "claims", new Reply().delete(key)
                .write(FabricStandIn.compositeKey("claimDraft", u), "{\"id\":\"" + u + "\"}"));
        assertEquals(0, count("claim_comment", u));
    }

    @Test
    void blocksCommittedInARowAreAllWritten() throws Exception {
        // Five blocks are committed back to back with no wait between them, and only the last
        // block number is kept.
        String[] ids = new String[5];
        long last = 0;
        for (int i = 0; i < ids.length; i++) {
            ids[i] = UUID.randomUUID().toString();
            last = FABRIC.commit(DATA_CHANNEL, "claims", new Reply().write(FabricStandIn.compositeKey("claimComment", "p", ids[i]),
                    "{\"id\":\"" + ids[i] + "\",\"text\":\"t" + i + "\"}"));
        }
        // A single wait for the last block, after which every one of the five must have its row,
        // checks that no block in the burst is skipped.
        awaitSynced(jdbc, DATA_CHANNEL, last);
        for (String id : ids) {
            assertEquals(1, count("claim_comment", id));
        }
    }

    @Test
    void blocksAreBrowsable() throws Exception {
        String u = UUID.randomUUID().toString();
        String key = FabricStandIn.compositeKey("claimComment", "p", u);
        long block = commit(DATA_CHANNEL, "claims", new Reply().write(key, "{\"id\":\"" + u + "\"}"));
        // The published number only has to be at least this block, since later commits can only
        // raise it.
        assertTrue(((Number) rest.getForObject("/api/v1/blocks", Map.class).get(DATA_CHANNEL)).longValue() >= block);
        assertTrue(rest.getForObject("/api/v1/blocks/" + DATA_CHANNEL, Long.class) >= block);
        assertTrue(((Map<?, ?>) rest.getForObject("/actuator/info", Map.class).get("blockNumbers")).containsKey(DATA_CHANNEL));
        // The block body must name the claims chaincode and include the written id.
        String body = rest.getForObject("/api/v1/blocks/" + DATA_CHANNEL + "/" + block, String.class);
        assertTrue(body.contains("\"name\":\"claims\"") && body.contains(u), body);
        // blockKeys sums up the block, with one transaction here, and its keys, which contain the
        // id.
        body = rest.getForObject("/api/block/blockKeys/" + DATA_CHANNEL + "/" + block, String.class);
        assertTrue(body.contains("\"txCount\":1") && body.contains(u), body);
    }

    private long commit(String channel, String chaincode, Reply reply) throws Exception {
        long block = FABRIC.commit(channel, chaincode, reply);
        awaitSynced(jdbc, channel, block);
        return block;
    }

    private int count(String table, String uid) {
        // Matches on a uid column, with the string cast to uuid, so only tables that have a uid
        // column can be counted this way.
        return jdbc.queryForObject("SELECT count(*) FROM " + table + " WHERE uid = ?::uuid", Integer.class, uid);
    }

    /**
     * Waits until lastSyncedBlockNumber of the channel reaches the block.
     */
    public static void awaitSynced(JdbcTemplate jdbc, String channel, long block) throws InterruptedException {
        // 300 polls of 100 ms give about 30 seconds before the wait fails.
        for (int i = 0; i < 300; i++) {
            // The setting is keyed per channel as lastSyncedBlockNumber.<channel>; before any
            // block is synced there is no such row, and the list is empty.
            List<Long> synced = jdbc.queryForList("SELECT CAST(value AS bigint) FROM application_settings WHERE key = ?",
                    Long.class, "lastSyncedBlockNumber." + channel);
            // The comparison is greater-or-equal, so a listener that is already past the block
            // also ends the wait.
            if (!synced.isEmpty() && synced.get(0) >= block) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Block " + block + " of " + channel + " not synced");
    }
}

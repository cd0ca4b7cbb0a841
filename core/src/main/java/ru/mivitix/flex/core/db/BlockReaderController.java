/*
 * Serves a read-only JSON view of one block. GET /api/block/blockKeys/{channel}/{id} queries the
 * block through the connector's channel and maps it onto the nested classes below. Every envelope
 * is listed with its type, validity, validation code and timestamp. Only valid transaction
 * envelopes also get per-action details: the event payload in Base64, and for each chaincode
 * namespace every written key with its delete flag. Written values are not returned, and nothing
 * is stored.
 */
package ru.mivitix.flex.core.db;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.protos.ledger.rwset.kvrwset.KvRwset;
import org.hyperledger.fabric.sdk.BlockInfo;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.TxReadWriteSetInfo;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.fabric.connector.ChaincodeConnector;

@RestController
@RequestMapping("/api/block")
public class BlockReaderController {
    private static final Log log = LogFactory.getLog(BlockReaderController.class);

    private final ChaincodeConnector chaincodeConnector;

    public BlockReaderController(ChaincodeConnector chaincodeConnector) {
        this.chaincodeConnector = chaincodeConnector;
    }

    @GetMapping(value = "/blockKeys/{channel}/{id}", produces = "application/json")
    @ResponseBody //Это значит что возвращаемый из метода результат будет body HTTP ответа
    public BlockInfoStruct writeBlockDataToDatabase(@PathVariable("channel") String channelName, @PathVariable("id") int blockNumber) throws Exception{
        Channel channel = chaincodeConnector.getChannel(channelName);

        BlockInfo block = channel.queryBlockByNumber(blockNumber); //запрос содержимого блока по номеру

        // The data hash is hex-encoded only for this debug line.
        log.debug(String.format("writeBlockDataToDatabase %d %s", block.getBlockNumber(), Hex.encodeHexString(block.getDataHash())));
        BlockInfoStruct bcInfo = new BlockInfoStruct();
        bcInfo.envelopes = new ArrayList<>();
        // txCount is copied from the block; the envelope list below also includes invalid and
        // non-transaction envelopes.
        bcInfo.txCount = block.getTransactionCount();
        Iterable<BlockInfo.EnvelopeInfo> envelopes = block.getEnvelopeInfos();
        for (BlockInfo.EnvelopeInfo env : envelopes) {

            Envelope envelope = new Envelope(env.getTransactionID());
            envelope.type = String.valueOf(env.getType());
            envelope.valid = env.isValid();
            envelope.validationCode = env.getValidationCode();
            // Uses the JVM default time zone and a numeric offset, so a host three hours east of
            // UTC gets times ending in +0300. A new formatter is created for each envelope.
            envelope.timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(env.getTimestamp());
            bcInfo.envelopes.add(envelope);

            // Invalid and non-transaction envelopes keep transactions null, which Jackson by
            // default emits as a null transactionsInfos.
            if (BlockInfo.EnvelopeType.TRANSACTION_ENVELOPE.equals(env.getType()) && env.isValid()) {
                BlockInfo.TransactionEnvelopeInfo tx = (BlockInfo.TransactionEnvelopeInfo) env;
                log.debug("TX:"+tx.getTransactionID());
                envelope.transactions = new ArrayList<>();
                for (BlockInfo.TransactionEnvelopeInfo.TransactionActionInfo txInfo : tx.getTransactionActionInfos()) {
                    Transaction transaction = new Transaction();
                    transaction.events = new HashMap<>();
                    // An action has at most one event, stored under its name; without one the map
                    // stays empty.
                    if (txInfo.getEvent() != null) {
                        transaction.events.put(txInfo.getEvent().getEventName(), Base64.getEncoder().encodeToString(txInfo.getEvent().getPayload()));
                    }
                    // Grouping by namespace merges read-write sets of the same chaincode within
                    // one action; the map is rebuilt for each action.
                    Map<String, Chaincode> chainsMap = new HashMap<>();
                    TxReadWriteSetInfo rwsetInfo = txInfo.getTxReadWriteSet();
                    if (rwsetInfo != null) {
                        for (TxReadWriteSetInfo.NsRwsetInfo chaincodeRwSet : rwsetInfo.getNsRwsetInfos()) {
                            log.debug("chaincode: " + chaincodeRwSet.getNamespace());

                            Chaincode chaincode = chainsMap.get(chaincodeRwSet.getNamespace());
                            if (chaincode == null) {
                                chaincode = new Chaincode(chaincodeRwSet.getNamespace());
                                chainsMap.put(chaincode.name, chaincode);
                            }
                            KvRwset.KVRWSet rwset = chaincodeRwSet.getRwset();

                            log.debug("writesList: " + rwset.getWritesCount());
                            for (KvRwset.KVWrite write : rwset.getWritesList()) {
                                // Only the key and the delete flag are kept; the written value is
                                // left out.
                                chaincode.writes.add(new Write(write.getKey(), Boolean.valueOf(write.getIsDelete())));
                            }

                        }
                    }
                    // The values come from a HashMap, so the order of chaincodes in the JSON is
                    // not fixed.
                    transaction.chaincodes = chainsMap.values();
                    envelope.transactions.add(transaction);
                }
            }
        }
        return bcInfo;
    }

    public static class BlockInfoStruct {
        @JsonProperty("txCount")
        public int txCount;
        @JsonProperty("envelopes")
        Collection<Envelope> envelopes;
    }

    /**
     * The transactions field appears as transactionsInfos in the JSON.
     */
    public static class Envelope {
        @JsonProperty("txId")
        public String txId;
        @JsonProperty("type")
        public String type;
        @JsonProperty("valid")
        public boolean valid;
        @JsonProperty("validationCode")
        public byte validationCode;
        @JsonProperty("transactionsInfos")
        public List<Transaction> transactions;
        @JsonProperty("timestamp")
        public String timestamp;

        public Envelope(String id) {
            this.txId = id;
        }
    }

    public static class Transaction {
        @JsonProperty("chaincodes")
        public Collection<Chaincode> chaincodes;
        @JsonProperty("events")
        public Map<String,String> events;


    }

    public static class Chaincode {
        @JsonProperty("name")
        public String name;
        @JsonProperty("writes")
        public List<Write> writes;

        public Chaincode(String name) {
            this.name = name;
            writes = new ArrayList<>();
        }
    }

    /**
     * isDelete is true when the write removes the key instead of setting a value.
     */
    public static class Write {
        @JsonProperty("key")
        public String key;
        @JsonProperty("isDelete")
        public Boolean isDelete;

        public Write (String key, Boolean isDelete){
            this.key = key;
            this.isDelete = isDelete;
        }
    }

}

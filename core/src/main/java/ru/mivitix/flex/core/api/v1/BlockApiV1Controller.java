/*
 * Exposes read-only HTTP endpoints about ledger blocks: the last synced block number per channel,
 * read from configuration keys of the form lastSyncedBlockNumber.<channel>, and a JSON view of one
 * block fetched from a Fabric channel. BlockInfoStruct walks the block's envelopes and converts
 * each into the nested Envelope, Transaction, Chaincode and Write classes, which Jackson then
 * serializes under their JsonProperty names. Only valid transaction envelopes are expanded down to
 * their events and written keys; other envelopes carry just their header fields.
 */
package ru.mivitix.flex.core.api.v1;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.protobuf.InvalidProtocolBufferException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.protos.ledger.rwset.kvrwset.KvRwset;
import org.hyperledger.fabric.sdk.BlockInfo;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.TxReadWriteSetInfo;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import ru.mivitix.fabric.connector.ChannelManager;
import ru.mivitix.flex.core.entities.partners.channel.ChannelRepository;

@RestController
@RequestMapping("/api/v1/blocks")
public class BlockApiV1Controller {

    /**
     * Prefix of the configuration keys; the channel name is appended after a dot, so channel
     * orders is read from lastSyncedBlockNumber.orders.
     */
    private static final String STORAGE_KEY = "lastSyncedBlockNumber";

    private static final Log log = LogFactory.getLog(BlockApiV1Controller.class);

    private final Configuration configuration;
    private final ChannelRepository channelRepository;
    private final ChannelManager channelManager;

    public BlockApiV1Controller(Configuration configuration, ChannelRepository channelRepository, ChannelManager channelManager) {
        this.configuration = configuration;
        this.channelRepository = channelRepository;
        this.channelManager = channelManager;
    }

    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getBlockNumbers() {
        // Collects one entry per channel the repository knows, plus a fixed control-channel entry
        // that is put after the loop and so wins if the repository also lists that name.
        Map<String, Long> blockNumbers = new HashMap<>();
        for (String channelName: channelRepository.getAllChannelNames()) {
            blockNumbers.put(channelName, configuration.getLong(STORAGE_KEY + "." + channelName));
        }
        blockNumbers.put("control-channel", configuration.getLong(STORAGE_KEY + "." + "control-channel"));
        return ResponseEntity.ok().body(blockNumbers);
    }

    @GetMapping("/{channelName}")
    public ResponseEntity getBlockNumberByChannelName(@PathVariable("channelName") String channelName) {
        // Reads the stored number for whatever name is given, without checking the repository for
        // that channel.
        return ResponseEntity.ok().body(configuration.getLong(STORAGE_KEY + "." + channelName));
    }

    @GetMapping(value = "/{channelName}/{blockNumber}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity getBlock(@PathVariable("channelName") String channelName, @PathVariable("blockNumber") Long blockNumber) {
        try {
            Channel channel = channelManager.getChannel(channelName);
            // Exceptions from looking up the channel, querying the block or building the struct
            // all land in the catch below.
            BlockInfo block = channel.queryBlockByNumber(blockNumber);
            BlockInfoStruct bcInfo = new BlockInfoStruct(block);
            return ResponseEntity.ok().body(bcInfo);
        } catch (Exception e) {
            // A fresh UUID is logged with the stack trace and echoed in the 500 body, so a
            // caller's report can be matched to the log entry.
            UUID errorId = UUID.randomUUID();
            log.error(errorId.toString(), e);
            return ResponseEntity.status(500).body(String.format("Exception occured during block request. Exception message:\n%s\nSee logs for details (error ID: %s).", e.getMessage(), errorId.toString()));
        }
    }

    public static class BlockInfoStruct {

        public BlockInfoStruct() {
        }

        @JsonProperty("transactionCount")
        private int transactionCount;

        @JsonProperty("envelopes")
        private Collection<Envelope> envelopes;

        /**
         * Declares InvalidProtocolBufferException for the SDK calls that decode block content;
         * getBlock's catch turns it into a 500.
         */
        public BlockInfoStruct(BlockInfo block) throws InvalidProtocolBufferException {
            this.envelopes = new ArrayList<>();
            this.transactionCount = block.getTransactionCount();

            Iterable<BlockInfo.EnvelopeInfo> envelopes = block.getEnvelopeInfos();
            // Every envelope gets an Envelope entry, in block order, whatever its type or
            // validity.
            for (BlockInfo.EnvelopeInfo env : envelopes) {
                Envelope envelope = new Envelope(env.getTransactionID());
                envelope.type = String.valueOf(env.getType());
                envelope.valid = env.isValid();
                envelope.validationCode = env.getValidationCode();
                // A new SimpleDateFormat is built per envelope; the pattern ends with a numeric
                // zone offset such as +0300, taken from the JVM default time zone.
                envelope.timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(env.getTimestamp());
                this.envelopes.add(envelope);

                // Only valid transaction envelopes get a transactions list; for the rest that
                // field stays null in the JSON. The cast relies on TRANSACTION_ENVELOPE envelopes
                // being TransactionEnvelopeInfo instances.
                if (BlockInfo.EnvelopeType.TRANSACTION_ENVELOPE.equals(env.getType()) && env.isValid()) {
                    BlockInfo.TransactionEnvelopeInfo tx = (BlockInfo.TransactionEnvelopeInfo ) env;
                    log.debug("TX:" + tx.getTransactionID());
                    envelope.transactions = new ArrayList<>();
                    for (BlockInfo.TransactionEnvelopeInfo.TransactionActionInfo txInfo : tx.getTransactionActionInfos()) {
                        Transaction transaction = new Transaction();
                        transaction.events = new HashMap<>();
                        // An action yields at most one event, stored under its name with the
                        // payload Base64-encoded so binary data fits in a JSON string.
                        if (txInfo.getEvent() != null) {
                            transaction.events.put(txInfo.getEvent().getEventName(), Base64.getEncoder().encodeToString(txInfo.getEvent().getPayload()));
                        }

                        // Groups read-write sets by chaincode namespace within this one action, so
                        // two sets for namespace X merge into a single Chaincode whose writes list
                        // holds both sets' writes in order.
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

                                // Only writes are reported, each as its key and delete flag; reads
                                // in the set are not copied.
                                for (KvRwset.KVWrite write : rwset.getWritesList()) {
                                    chaincode.writes.add(new Write(write.getKey(), write.getIsDelete()));
                                }
                            }
                        }
                        // These are the values of a HashMap, so chaincode order in the output
                        // follows hashing, not ledger order.
                        transaction.chaincodes = chainsMap.values();
                        envelope.transactions.add(transaction);
                    }
                }
            }
        }

        public int getTransactionCount() {
            return transactionCount;
        }

        public void setTransactionCount(int transactionCount) {
            this.transactionCount = transactionCount;
        }

        public Collection<Envelope> getEnvelopes() {
            return envelopes;
        }

        public void setEnvelopes(Collection<Envelope> envelopes) {
            this.envelopes = envelopes;
        }
    }

    public static class Envelope {

        public Envelope(String id) {
            this.txId = id;
        }

        @JsonProperty("txId")
        public String txId;

        @JsonProperty("type")
        public String type;

        @JsonProperty("valid")
        public boolean valid;

        @JsonProperty("validationCode")
        public byte validationCode;

        /**
         * Serialized as transactionsInfos; null for envelopes that are not valid transactions.
         */
        @JsonProperty("transactionsInfos")
        public List<Transaction> transactions;

        @JsonProperty("timestamp")
        public String timestamp;
    }

    public static class Transaction {

        @JsonProperty("chaincodes")
        public Collection<Chaincode> chaincodes;

        @JsonProperty("events")
        public Map<String, String> events;
    }

    public static class Chaincode {

        public Chaincode(String name) {
            this.name = name;
            this.writes = new ArrayList<Write>();
        }

        @JsonProperty("name")
        public String name;

        /**
         * Filled by BlockInfoStruct from the KVWrite entries of every read-write set for this
         * namespace within one action.
         */
        @JsonProperty("writes")
        public List<Write> writes;

    }

    public static class Write {

        public Write(String key, Boolean isDelete) {
            this.key = key;
            this.isDelete = isDelete;
        }

        @JsonProperty("key")
        public String key;

        @JsonProperty("isDelete")
        public Boolean isDelete;
    }

}

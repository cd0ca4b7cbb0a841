/*
 * Turns the writes of each valid transaction in a block into database saves or deletions. Writes
 * are routed by chaincode namespace to the writer beans that Spring injects.
 * writeBlockDataToDatabase walks envelopes, actions and namespace read-write sets, keeps only
 * namespaces in listenableChaincodes and passes each remaining write to writeDataToDatabase. That
 * method picks a writer: keys containing the \0 separator go to a composite-key writer found by
 * namespace and object name, and other keys go to the single plain writer of the namespace. The
 * three autowired setters fill the lookup maps and must have run before any block is processed;
 * nothing else in this class changes the maps.
 */
package ru.mivitix.flex.core.db;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.protos.ledger.rwset.kvrwset.KvRwset;
import org.hyperledger.fabric.sdk.BlockInfo;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.TxReadWriteSetInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class BlockDataWriter {
    private static final Log log = LogFactory.getLog(BlockDataWriter.class);

    /**
     * {@code chaincode-name -> BlockWriter}
     */
    private Map<String, BlockWriter> blockWriters;
    /**
     * {@code chaincode-name -> [ object name -> CompositeKeyBlockWriter ]}
     */
    private Map<String, Map<String, CompositeKeyBlockWriter>> compositeKeyBlockWriters;

    /**
     * Covers plain and composite-key writers alike, because every CompositeKeyBlockWriter bean is
     * also a BlockWriter and so arrives in the list given to setListenableChaincodes.
     */
    private Set<String> listenableChaincodes;

    /**
     * All writes of the block run inside one Spring transaction. An EmptyResultDataAccessException
     * leaving this method does not mark it for rollback. If this method throws, BlockListener does
     * not advance its last synced number.
     */
    @Transactional(noRollbackFor = EmptyResultDataAccessException.class)
    public void writeBlockDataToDatabase(Channel channel, BlockInfo block) throws Exception {
        for (BlockInfo.EnvelopeInfo env : block.getEnvelopeInfos()) {
            // Envelopes of other types and invalid transactions are skipped before the cast, so
            // their writes never reach the database.
            if (BlockInfo.EnvelopeType.TRANSACTION_ENVELOPE.equals(env.getType()) && env.isValid()) {
                BlockInfo.TransactionEnvelopeInfo tx = (BlockInfo.TransactionEnvelopeInfo) env;
                log.debug("TX:" + tx.getTransactionID());
                for (BlockInfo.TransactionEnvelopeInfo.TransactionActionInfo txInfo : tx.getTransactionActionInfos()) {
                    TxReadWriteSetInfo rwsetInfo = txInfo.getTxReadWriteSet();
                    // An action without a read-write set contributes nothing.
                    if (rwsetInfo != null) {
                        for (TxReadWriteSetInfo.NsRwsetInfo chaincodeRwSet : rwsetInfo.getNsRwsetInfos()) {
                            String chaincode = chaincodeRwSet.getNamespace();
                            log.debug(String.format("Chaincode is %s, and listenables are: ", chaincode) + listenableChaincodes);
                            // Namespaces that no writer registered for are dropped here, before
                            // any key is inspected.
                            if (listenableChaincodes.contains(chaincode)) {
                                KvRwset.KVRWSet rwset = chaincodeRwSet.getRwset();
                                for (KvRwset.KVWrite write : rwset.getWritesList()) {
                                    // service key used only to initialize the CouchDB state database
                                    if ("we_need_to_perform_useless_opertation_with_state_to_init_couchdb_state_database".equals(write.getKey())) {
                                        continue;
                                    }
                                    // The write is handed over with the channel name and block
                                    // number, which are later stamped onto the saved entity.
                                    writeDataToDatabase(chaincode, write, channel.getName(), block.getBlockNumber());
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches one write. A non-delete write builds an entity and saves it, and a delete write
     * removes the stored row. In both cases a key with \0 selects a composite-key writer and any
     * other key selects the plain writer of the namespace. A write with no matching writer is
     * ignored without logging.
     */
    private void writeDataToDatabase(String namespace, KvRwset.KVWrite write,
                                     String channelName, long blockNumber) throws Exception {
        // Null or empty keys are logged with channel, namespace and block, then skipped instead of
        // failing the block.
        if (write.getKey() == null || write.getKey().isEmpty()) {
            if (write.getKey() == null) {
                log.warn(String.format("Null write key! Channel - %s, namespace - %s, block = %d", channelName, namespace, blockNumber));
            } else {
                log.warn(String.format("Empty write key! Channel - %s, namespace - %s, block = %d", channelName, namespace, blockNumber));
            }
            return;
        }

        if (!write.getIsDelete()) {
            // A key counts as composite as soon as it contains the \0 separator anywhere.
            if (write.getKey().contains("\0")) {
                String[] compositeKey = write.getKey().split("\0");
                log.debug("key: " + Arrays.asList(compositeKey));
                // Index 1 is the object name because composite keys start with the separator. For
                // example, \0Car\0id1\0 splits into "", "Car" and "id1", and Java drops the
                // trailing empty part. This line needs at least two parts.
                String objectName = compositeKey[1];

                // For an unknown namespace the inner map is null, and the ternary then yields no
                // writer instead of throwing.
                CompositeKeyBlockWriter blockWriter = compositeKeyBlockWriters.get(namespace) == null ? null : compositeKeyBlockWriters.get(namespace).get(objectName);
                if (blockWriter != null) {
                    BlockchainEntity entity = null;
                    // Public writers build the entity from the written value. Private writers
                    // ignore the value and fetch the entity by key through queryData.
                    if (blockWriter instanceof PublicDataBlockWriter) {
                        try {
                            entity = ((PublicDataBlockWriter) blockWriter).transform(write.getKey(), write.getValue());
                        } catch (Exception e) {
                            // The failure is wrapped with channel, block number and the write
                            // itself, and the exception ends processing of the rest of the block.
                            throw new DataTransformationException(channelName, blockNumber, write, e);
                        }
                    } else if (blockWriter instanceof PrivateDataBlockWriter) {
                        try {
                            entity = ((PrivateDataBlockWriter) blockWriter).queryData(write.getKey());
                        } catch (Exception e) {
                            throw new DataTransformationException(channelName, blockNumber, write, e);
                        }
                    }
                    // A writer that is neither public nor private, or one that returns null,
                    // causes no save.
                    if (entity != null) {
                        // Channel and block number are set after the writer returns, so they
                        // override anything the writer put there.
                        entity.setChannelName(channelName);
                        entity.setBlockNumber(blockNumber);
                        blockWriter.save(entity);
                    }
                }
            } else {
                log.debug("key: " + write.getKey());
                // Plain keys are routed by namespace alone; no object name is involved.
                BlockWriter blockWriter = blockWriters.get(namespace);
                if (blockWriter != null) {
                    BlockchainEntity entity = null;
                    if (blockWriter instanceof PublicDataBlockWriter) {
                        try {
                            entity = ((PublicDataBlockWriter) blockWriter).transform(write.getKey(), write.getValue());
                        } catch (Exception e) {
                            throw new DataTransformationException(channelName, blockNumber, write, e);
                        }
                    } else if (blockWriter instanceof PrivateDataBlockWriter) {
                        try {
                            entity = ((PrivateDataBlockWriter) blockWriter).queryData(write.getKey());
                        } catch (Exception e) {
                            throw new DataTransformationException(channelName, blockNumber, write, e);
                        }
                    }
                    if (entity != null) {
                        entity.setChannelName(channelName);
                        entity.setBlockNumber(blockNumber);
                        blockWriter.save(entity);
                    }
                }
            }
        } else {
            if (write.getKey().contains("\0")) {
                String[] compositeKey = write.getKey().split("\0");
                log.debug("key: " + Arrays.asList(compositeKey));
                String objectName = compositeKey[1];

                CompositeKeyBlockWriter blockWriter = compositeKeyBlockWriters.get(namespace) == null ? null : compositeKeyBlockWriters.get(namespace).get(objectName);
                // A delete needs a registered writer and a value that is valid UTF-8; otherwise it
                // is skipped.
                if (blockWriter != null && write.getValue().isValidUtf8()) {
                    // Only public writers delete. The id is built from the key parts, and a null
                    // id, which the interface reserves for bad keys, skips the delete. The row is
                    // removed only if it belongs to this channel (see BlockWriter.delete).
                    if (blockWriter instanceof PublicDataBlockWriter && blockWriter.getIdFromCompositeKey(compositeKey) != null) {
                        blockWriter.delete(blockWriter.getIdFromCompositeKey(compositeKey), channelName);
                    }
                }
            } else {
                log.debug("key: " + write.getKey());
                BlockWriter blockWriter = blockWriters.get(namespace);
                if (blockWriter != null && write.getValue().isValidUtf8()) {
                    if (blockWriter instanceof PublicDataBlockWriter) {
                        // For plain keys the full key string is used as the id.
                        blockWriter.delete(write.getKey(), channelName);
                    }
                }
            }
        }
    }

    @Autowired
    public void setBlockWriters(List<BlockWriter> blockWriters) {
        // Composite-key writers are filtered out. Collectors.toMap throws IllegalStateException if
        // two remaining writers report the same chaincode name.
        this.blockWriters = blockWriters.stream()
                .filter(blockWriter -> !(blockWriter instanceof CompositeKeyBlockWriter))
                .collect(Collectors.toMap(BlockWriter::getChaincodeName, blockWriter -> blockWriter));
        log.debug("blockWriters:");
        for (Map.Entry<String, BlockWriter> entry : this.blockWriters.entrySet()) {
            log.debug("\t" + entry.getKey() + " - " + entry.getValue());
        }
    }

    @Autowired
    public void setCompositeKeyBlockWriters(List<CompositeKeyBlockWriter> compositeKeyBlockWriters) {
        this.compositeKeyBlockWriters = new HashMap<>();
        for (CompositeKeyBlockWriter blockWriter : compositeKeyBlockWriters) {
            // An inner map is created the first time a chaincode name appears.
            if (!this.compositeKeyBlockWriters.containsKey(blockWriter.getChaincodeName())) {
                this.compositeKeyBlockWriters.put(blockWriter.getChaincodeName(), new HashMap<>());
            }
            this.compositeKeyBlockWriters.get(blockWriter.getChaincodeName()).put(blockWriter.getObjectName(), blockWriter);
        }
        log.debug("compositeKeyBlockWriters:");
        for (Map.Entry<String, Map<String, CompositeKeyBlockWriter>> entry : this.compositeKeyBlockWriters.entrySet()) {
            log.debug("\t" + entry.getKey() + ":");
            for (Map.Entry<String, CompositeKeyBlockWriter> entry1 : entry.getValue().entrySet()) {
                log.debug("\t\t" + entry1.getKey() + " - " + entry1.getValue());
            }
        }
    }

    @Autowired
    public void setListenableChaincodes(List<BlockWriter> blockWriters) {
        // Receives every BlockWriter bean, composite ones included, and keeps only their chaincode
        // names; duplicate names collapse into one set entry.
        this.listenableChaincodes = blockWriters.stream().map(BlockWriter::getChaincodeName).collect(Collectors.toSet());
    }

}

/*
 * Receives block events and writes each block's data into the database in the background. received
 * resolves the channel and submits a DataWriteTask to a single-thread executor, so tasks run one
 * at a time in submission order across all channels. Each task compares the block number with the
 * lastSyncedBlockNumber.<channel> property in the shared Configuration. The next expected block is
 * written directly, a gap is filled by querying every missing block from a peer, and an already
 * synced number is ignored. The property advances only after a block is written, so after a
 * failure a later event retries from the same point.
 */
package ru.mivitix.flex.core.db;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.BlockInfo;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.Peer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.listeners.ChannelBlockListener;

@Component
public class BlockListener implements ChannelBlockListener {
    private static final Log log = LogFactory.getLog(BlockListener.class);

    private final Configuration configuration;
    private final BlockDataWriter blockDataWriter;
    private final ChaincodeConnector chaincodeConnector;

    /**
     * Last submitted task per channel, logged when the next block arrives.
     */
    private Map<String, Future<?>> channelWriters = new HashMap<>();
    /**
     * One worker thread serves every channel, so a long catch-up on one channel delays blocks of
     * all others.
     */
    private ExecutorService executor;

    @Autowired
    public BlockListener(Configuration configuration, BlockDataWriter blockDataWriter, ChaincodeConnector chaincodeConnector) {
        this.configuration = configuration;
        this.blockDataWriter = blockDataWriter;
        this.chaincodeConnector = chaincodeConnector;
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void received(BlockEvent blockEvent) {
        String channelId;
        try {
            // If the channel id cannot be parsed, the block is logged and dropped; the gap logic
            // of a later block on that channel picks it up again.
            channelId = blockEvent.getChannelId();
        } catch (InvalidProtocolBufferException e) {
            log.error("Bad block event received", e);
            return;
        }
        Channel channel = chaincodeConnector.getChannel(channelId);
        log.info(String.format("Received block #%d from channel %s", blockEvent.getBlockNumber(), channelId));
        Future<?> prevTaskResult = channelWriters.get(channelId);
        log.debug("prev writer: " + prevTaskResult);
        log.debug("prev writer done: " + (prevTaskResult == null ? false : prevTaskResult.isDone()));
        // Every block gets a task, also while the channel's previous task is pending or running:
        // a dropped block would stay unwritten until another block arrived. A task finding its
        // block already written does nothing; one finding blocks missing queries them.
        channelWriters.put(channelId, executor.submit(new DataWriteTask(configuration, blockDataWriter, channel, blockEvent)));
    }

    @Override
    public Set<String> getChannelNames() throws Exception {
        // All channels the connector reports, plus control-channel, which is added explicitly.
        Set<String> listenableChannels = new HashSet<>(chaincodeConnector.getAllChannelNames());
        listenableChannels.add("control-channel");
        return listenableChannels;
    }

    /**
     * Holds the references that one block write needs, captured when the task is submitted.
     */
    static class DataWriteTask implements Runnable {
        private final Configuration configuration;
        private final BlockDataWriter blockDataWriter;
        private final Channel channel;
        private final BlockEvent blockEvent;

        public DataWriteTask(Configuration configuration, BlockDataWriter blockDataWriter, Channel channel, BlockEvent blockEvent) {
            this.configuration = configuration;
            this.blockDataWriter = blockDataWriter;
            this.channel = channel;
            this.blockEvent = blockEvent;
        }

        @Override
        public void run() {
            log.debug(String.format("Running new writer task. Channel %s. Block #%d", channel.getName(), blockEvent.getBlockNumber()));
            // Requires at least one EVENT_SOURCE peer, because iterator().next() throws
            // NoSuchElementException otherwise. This happens before the try below, so such a
            // failure is not turned into a BlockWriteException.
            Peer targetPeer = channel.getPeers(EnumSet.of(Peer.PeerRole.EVENT_SOURCE)).iterator().next();
            log.debug(String.format("Target peer: %s", targetPeer.getName()));

            // Genesis block handling
            if (blockEvent.getBlockNumber() == 0) return;

            // Block 0 has already returned above, before any configuration lookup. From here on,
            // each failure becomes a BlockWriteException that is logged and ends the task.
            try {
                // Both a missing property and a negative stored value end the task, so the
                // property has to be set for each channel before its blocks arrive.
                long lastSyncedBlockNumber = -1L;
                try {
                    lastSyncedBlockNumber = configuration.getLong("lastSyncedBlockNumber." + channel.getName());
                } catch (NoSuchElementException e) {
                    throw new BlockWriteException(blockEvent.getBlockNumber(), e);
                }
                if (lastSyncedBlockNumber < 0) {
                    throw new BlockWriteException(blockEvent.getBlockNumber(),
                            "Failed to get last synced block number: -1");
                }
                long latestBlockNumberInLedger = blockEvent.getBlockNumber();
                // Example: with 10 stored, an event for block 11 writes the event's block
                // directly. An event for 13 queries blocks 11 to 13 from the peer, and an event
                // for 10 or lower does nothing.
                if (latestBlockNumberInLedger - lastSyncedBlockNumber == 1) {
                    writeBlock(channel, blockEvent);
                } else if (latestBlockNumberInLedger - lastSyncedBlockNumber > 1) {
                    // если блоки упущены, для каждого делаем запрос в канал и формируем данные для базы данных
                    log.warn(String.format("Some blocks are missing. Last sync block: %d, received block %d",
                            lastSyncedBlockNumber, latestBlockNumberInLedger));
                    // The gap range includes the received block, which is queried again from the
                    // peer instead of being taken from the event.
                    queryAndWriteBlocks(channel, targetPeer, lastSyncedBlockNumber + 1, latestBlockNumberInLedger);
                }
            } catch (BlockWriteException e) {
                log.error(String.format("Cannot write block #%d data to database", e.getBlockNumber()), e);
            }
        }
        
        /**
         * Rethrows BlockWriteException unchanged so the number from writeBlock is kept, and wraps
         * query failures with the requested block number.
         */
        private void queryAndWriteBlock(Channel channel, Peer targetPeer, long blockNumber) throws BlockWriteException {
            BlockInfo block;
            try {
                block = channel.queryBlockByNumber(targetPeer, blockNumber);
                writeBlock(channel, block);
            } catch (BlockWriteException be) {
                throw be;
            } catch (Exception e) {
                throw new BlockWriteException(blockNumber, e);
            }
        }
        
        /**
         * Writes the block first and records its number only afterwards, so a database failure
         * leaves the stored number unchanged and the block is attempted again later.
         */
        private synchronized void writeBlock(Channel channel, BlockInfo blockInfo) throws BlockWriteException {
            log.info("Writing block № " + blockInfo.getBlockNumber() + " to DB");
            try {
                blockDataWriter.writeBlockDataToDatabase(channel, blockInfo);
                // BlockNumberContributor reports this same key.
                configuration.setProperty("lastSyncedBlockNumber." + channel.getName(), blockInfo.getBlockNumber());
                log.info("Wrote block № " + blockInfo.getBlockNumber() + " to DB");
            } catch (Exception e) {
                throw new BlockWriteException(blockInfo.getBlockNumber(), e);
            }
        }
        
        private void queryAndWriteBlocks(Channel channel, Peer targetPeer, long firstBlock, long lastBlock) throws BlockWriteException {
            for (long i = firstBlock; i <= lastBlock; i++) {
                log.info(String.format("Query and writing block #%d of #%d to DB", i, lastBlock));
                // An exception here ends the loop at the first failing block and leaves later
                // blocks to the next event.
                queryAndWriteBlock(channel, targetPeer, i);
                // After each block the bound is reset to ledger height minus one. For example,
                // with a height of 16 the loop continues to 15 even if the event was for 13. If
                // the info query fails, the previous bound is kept.
                try {
                    // the ledger may have grown while writing, so refresh the upper bound
                    lastBlock = channel.queryBlockchainInfo(targetPeer).getHeight() - 1;
                } catch (Exception e) {

                }
            }
        }
    }
}

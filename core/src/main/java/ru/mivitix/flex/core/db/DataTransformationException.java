/*
 * Reports that one key-value write from a ledger block could not be transformed into data. The
 * message records the channel, block number, key, delete flag, UTF-8 validity and the value read
 * as UTF-8, and the original failure is kept as the cause.
 */
package ru.mivitix.flex.core.db;

import org.hyperledger.fabric.protos.ledger.rwset.kvrwset.KvRwset;

public class DataTransformationException extends Exception {

    public DataTransformationException(String channelName, long blockNumber, KvRwset.KVWrite write, Throwable cause) {
        super(makeDataTranformationExceptionMessage(channelName, blockNumber, write), cause);
    }

    private static String makeDataTranformationExceptionMessage(String channelName, long blockNumber, KvRwset.KVWrite write) {
        // The value is always printed as UTF-8 text, so the isValidUtf8 flag beside it tells
        // whether that text shows the stored bytes faithfully.
        return String.format("Unable to transform data:\n\tchannel:     %s\tblock:       %d\tkey:         %s\tisDelete:    %s\tisValidUtf8: %s\tvalue (UTF-8):\n\t\t%s",
                channelName,
                blockNumber,
                write.getKey(),
                String.valueOf(write.getIsDelete()),
                String.valueOf(write.getValue().isValidUtf8()),
                write.getValue().toStringUtf8());
    }
}

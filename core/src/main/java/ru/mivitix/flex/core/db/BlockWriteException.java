/*
 * Checked exception that carries the number of the block whose query or database write failed, so
 * BlockListener can log which block stopped processing.
 */
package ru.mivitix.flex.core.db;

public class BlockWriteException extends Exception {
    private final long blockNumber;

    public BlockWriteException(long blockNumber, String message) {
        super(message);
        this.blockNumber = blockNumber;
    }

    public BlockWriteException(long blockNumber, String message, Throwable cause) {
        super(message, cause);
        this.blockNumber = blockNumber;
    }

    public BlockWriteException(long blockNumber, Throwable cause) {
        super(cause);
        this.blockNumber = blockNumber;
    }

    public long getBlockNumber() {
        return blockNumber;
    }
}

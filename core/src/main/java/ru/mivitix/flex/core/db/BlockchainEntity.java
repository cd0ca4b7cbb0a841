/*
 * Gives each mirrored entity two mapped columns, channel_name and block_number, which subclasses
 * inherit through MappedSuperclass; the channel can be read back, but the block number can only be
 * set.
 */
package ru.mivitix.flex.core.db;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Base of every entity mirrored from the ledger. BlockDataWriter sets the channel the write came
 * from and the number of its block before the entity is saved.
 */
@MappedSuperclass
public abstract class BlockchainEntity {

    @Column(name = "channel_name")
    private String channelName;

    /**
     * A primitive, so an entity whose block number was never set holds 0.
     */
    @Column(name = "block_number")
    private long blockNumber;

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setBlockNumber(long blockNumber) {
        this.blockNumber = blockNumber;
    }
}

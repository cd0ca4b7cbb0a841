/*
 * Declares channel operations in terms of Fabric SDK Channel objects: creating from a transaction,
 * updating with an extra signature, joining with optional forcing, and looking up one channel, all
 * channels, or their names.
 */
package ru.mivitix.fabric.connector;

import java.util.Set;

import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.exception.ProposalException;

public interface ChannelManager {

    Channel createChannel(String channelName, byte[] channelTx) throws Exception;

    Channel updateChannel(String channelName, byte[] channelTX, byte[] signatureTx) throws Exception;

    Channel joinChannel(String channelName) throws Exception;

    Channel joinChannel(String channelName, boolean forceJoin) throws Exception;

    Channel getChannel(String channelName);

    Set<Channel> getAllChannels() throws ProposalException, InvalidArgumentException;

    Set<String> getAllChannelNames() throws ProposalException, InvalidArgumentException;
}

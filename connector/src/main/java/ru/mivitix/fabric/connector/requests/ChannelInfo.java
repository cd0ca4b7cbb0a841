/*
 * Thin view over an SDK Channel. Name, peers and orderers are passed straight through to the
 * wrapped channel on each call, and getChannel exposes the channel itself.
 */
package ru.mivitix.fabric.connector.requests;

import java.util.Collection;

import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.Peer;

public class ChannelInfo {
	/**
	 * Fixed at construction, and every getter queries it at call time rather than caching.
	 */
	private final Channel channel;

	public ChannelInfo(Channel channel) {
		this.channel = channel;
	}

	public String getName() {
		return channel.getName();
	}

	public Collection<Peer> getPeers() {
		return channel.getPeers();
	}

	public Collection<Orderer> getOrderers() {
		return channel.getOrderers();
	}

	public Channel getChannel() {
		return channel;
	}

}

/*
 * Listens for chaincode events on the control channel and joins each new channel whose announced
 * MSP list includes this client's MSP. The event payload is read as JSON into NewChannel. The
 * membership check uses the client organization from the network config. Before the join runs, the
 * sync position for the new channel is seeded in the shared Configuration. Any exception during
 * handling is logged and caught, so received returns normally.
 */
package ru.mivitix.flex.transport;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.ChaincodeEvent;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Peer;
import org.springframework.stereotype.Component;

import ru.mivitix.fabric.connector.ChaincodeConnector;
import ru.mivitix.fabric.connector.HFClientManager;
import ru.mivitix.fabric.connector.NetworkConfig;
import ru.mivitix.fabric.connector.NetworkConfigManager;
import ru.mivitix.fabric.connector.listeners.ChannelChaincodeEventListener;

@Component
public class NewChannelJoiner implements ChannelChaincodeEventListener {

	private static final Log log = LogFactory.getLog(NewChannelJoiner.class);
	private final Configuration configuration;
	private final ChaincodeConnector chaincodeConnector;
	private final HFClient hfClient;
	private final NetworkConfig networkConfig;

	/**
	 * The client and network config are fetched once here and reused for every event this listener
	 * handles.
	 */
	public NewChannelJoiner(Configuration configuration, ChaincodeConnector chaincodeConnector,
			HFClientManager hfClientManager, NetworkConfigManager networkConfigManager) {
		this.configuration = configuration;
		this.chaincodeConnector = chaincodeConnector;
		this.hfClient = hfClientManager.getClient();
		this.networkConfig = networkConfigManager.getClientConfig();
	}

	@Override
	public Set<String> getChannelNames() {
		// The one channel this listener subscribes to; Set.of gives an immutable set.
		return Set.of("control-channel");
	}

	@Override
	public Pattern getChaincodeIdPattern() {
		return Pattern.compile("membership");
	}

	@Override
	public Pattern getEventNamePattern() {
		// The leading and trailing wildcards let an event name carry any text around
		// channel_created, e.g. a prefixed or suffixed name still matches.
		return Pattern.compile(".*channel_created.*");
	}

	@Override
	public void received(String channelName, BlockEvent blockEvent, ChaincodeEvent chaincodeEvent) {
		try {
			log.debug("CHANNEL_CREATED");
			log.debug(new String(chaincodeEvent.getPayload()));
			// Jackson by default fails on a key NewChannel has no property for, so a payload with
			// an extra field throws here and ends in the error log below.
			NewChannel newChannel = new ObjectMapper().readValue(new String(chaincodeEvent.getPayload()), NewChannel.class);
			log.debug("newChannel: " + newChannel);
			// Joins only when the list holds this client's MSP id exactly, e.g. msp [Org1MSP,
			// Org2MSP] with client Org1MSP joins, while Org3MSP skips. A payload without msp
			// leaves null here, and the resulting NullPointerException is logged by the catch.
			if (newChannel.getMsp().contains(networkConfig.getClientOrganization().getMspId())) {

				String anchorPeerName = networkConfig.getClientOrganization().getAnchorPeerName();
				// This peer is used only to log the channel list before and after the join, so the
				// two log lines show whether the join took effect.
				Peer anchorPeer = hfClient.newPeer(anchorPeerName, networkConfig.getPeerLocation(anchorPeerName),
						networkConfig.getPeerProperties(anchorPeerName));
				log.debug("channels: " + hfClient.queryChannels(anchorPeer));

				// Seeds sync position 0 only for a channel with no stored value, so rejoining
				// keeps an existing position. Seeded before the join, whose first block event
				// needs it.
				if (!configuration.containsKey("lastSyncedBlockNumber." + newChannel.getChannelName())) {
					configuration.addProperty("lastSyncedBlockNumber." + newChannel.getChannelName(), 0);
				}
				chaincodeConnector.joinChannel(hfClient, null, newChannel.getChannelName());

				log.debug("channels: " + hfClient.queryChannels(anchorPeer));
			}
		} catch (Exception e) {
			log.error("Unable to join channel", e);
		}

	}

	/**
	 * Shape of the channel_created payload, filled by Jackson through the no-argument constructor
	 * and setters; msp holds the MSP ids the event lists for the channel.
	 */
	static class NewChannel {
		private String channelName;
		private List<String> msp;

		public NewChannel() {
		}

		public String getChannelName() {
			return channelName;
		}

		public void setChannelName(String channelName) {
			this.channelName = channelName;
		}

		public List<String> getMsp() {
			return msp;
		}

		public void setMsp(List<String> msp) {
			this.msp = msp;
		}

		@Override
		public String toString() {
			return "NewChannel{" +
					"channelName='" + channelName + '\'' +
					", msp='" + msp + '\'' +
					'}';
		}
	}
}

/*
 * Creates, updates and joins Fabric channels through the shared default HFClient, taking orderer
 * and peer addresses from the client's NetworkConfig. Create and update collect signatures from
 * three sources: the transaction's embedded signatures, this client's user, and the orderer client
 * when one is configured. They then send the transaction to an orderer. Joining builds the Channel
 * object if the client lacks one, attaches or joins each configured peer, registers the block and
 * chaincode-event listeners whose channel names match, and initializes the channel. Channel
 * listings come from asking the organization's anchor peer which channels it has joined.
 */
package ru.mivitix.fabric.connector;

import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.protos.common.Common;
import org.hyperledger.fabric.protos.common.Configtx;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.ChannelConfiguration;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.UpdateChannelConfiguration;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.exception.ProposalException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.mivitix.fabric.connector.listeners.ChannelBlockListener;
import ru.mivitix.fabric.connector.listeners.ChannelChaincodeEventListener;

@Component
public class ChannelManagerImpl implements ChannelManager {

	private static final Log log = LogFactory.getLog(ChannelManagerImpl.class);
	
	/**
	 * Client organization's config, fixed at construction; orderer URLs, peer locations and the
	 * anchor peer all come from here.
	 */
	private final NetworkConfig networkConfig;
	private final HFClientManager hfClientManager;
	private final HFClient hfClient;
	/**
	 * Stays null when no listener beans exist, because Spring then never calls the optional
	 * setter; joinChannel checks for null before iterating.
	 */
	private List<ChannelBlockListener> blockListeners;
	private List<ChannelChaincodeEventListener> chaincodeListeners;
	
	@Autowired
	public ChannelManagerImpl(NetworkConfigManager networkConfigManager, HFClientManager hfClientManager) {
		this.hfClientManager = hfClientManager;
		// Captured once, so channels made here live in the default client's registry, where
		// getChannel later finds them.
		this.hfClient = this.hfClientManager.getClient();
		this.networkConfig = networkConfigManager.getClientConfig();
	}

	@Override
	public Channel createChannel(String channelName, byte[] channelCreationTransaction) throws Exception {
		if (channelName == null || channelName.isEmpty()) {
			throw new IllegalArgumentException("Channel name cannot be null or empty.");
		}

		//find channel networkConfig
        NetworkConfig.ChannelInfo channelInfo = this.networkConfig.getChannelInfo("control-channel");

		// The lookup above always reads the 'control-channel' entry, whatever channelName is; a
		// missing entry stops creation before any network call.
		if (channelInfo == null) {
			throw new IllegalArgumentException(String.format("Channel %s not found in networkConfig", channelName));
		}

		//find orderer
		String ordererName = channelInfo.getOrderersNames().iterator().next();
		// Only the first orderer name from that entry is used; an empty name set makes next()
		// throw NoSuchElementException.
		Orderer anOrderer = hfClient.newOrderer(
				ordererName,
				this.networkConfig.getOrdererUrl(ordererName),
				this.networkConfig.getOrdererProperties(ordererName)
		);
		ChannelConfiguration channelConfiguration = new ChannelConfiguration(channelCreationTransaction);

		// Unwraps envelope, then payload, then ConfigUpdateEnvelope to reach the signatures
		// already attached to the creation transaction.
		Common.Envelope ccEnvelope = Common.Envelope.parseFrom(channelConfiguration.getChannelConfigurationAsBytes());
		Common.Payload ccPayload = Common.Payload.parseFrom(ccEnvelope.getPayload());

		Configtx.ConfigUpdateEnvelope configUpdateEnv = Configtx.ConfigUpdateEnvelope.parseFrom(ccPayload.getData());
		ArrayList<byte[]> providedSignatures = new ArrayList<>();
		// Signature order: this client's user first, then each embedded ConfigSignature
		// re-serialized as bytes, then the orderer client's if available.
		providedSignatures.add(hfClient.getChannelConfigurationSignature(channelConfiguration, hfClient.getUserContext()));
		for (int i=0; i<configUpdateEnv.getSignaturesCount(); i++) {
			Configtx.ConfigSignature signature = configUpdateEnv.getSignatures(i);
			providedSignatures.add(signature.toByteArray());
		}
		// An IllegalArgumentException, which getOrdererClient raises when no ORDERER config is
		// loaded, only skips the orderer signature; any other exception escapes the method.
		try {
			HFClient ordererClient = this.hfClientManager.getOrdererClient();
			byte[] ordererSignature = ordererClient.getChannelConfigurationSignature(channelConfiguration, ordererClient.getUserContext());
			providedSignatures.add(ordererSignature);
		}
		catch (IllegalArgumentException e) {
			log.error("Skipping orderer signature for channel update because of ", e);
		}

		// Sends the creation transaction with all gathered signatures to the chosen orderer and
		// registers the resulting Channel in hfClient.
		Channel newChannel = hfClient.newChannel(channelName, anOrderer, channelConfiguration,
				providedSignatures.toArray(new byte[0][]));
		log.debug("Created channel " + newChannel.getName());
		return newChannel;
	}

	@Override
	public Channel updateChannel(String channelName,
								 byte[] channelConfigurationUpdateTransaction,
								 byte[] otherCompanySignature) throws Exception {
		log.debug("Updating channel " + channelName);
		log.debug("client: " + hfClient);
		log.debug("client.getUserContext(): " + hfClient.getUserContext());
		log.debug("client.getUserContext().getAffiliation(): " + hfClient.getUserContext().getAffiliation());
		// Parsed before the name check, so malformed transaction bytes fail before an empty name
		// is reported.
		UpdateChannelConfiguration updateChannelConfiguration = new UpdateChannelConfiguration(channelConfigurationUpdateTransaction);

		if (channelName == null || channelName.isEmpty()) {
			throw new IllegalArgumentException("Channel name cannot be null or empty.");
		}
        //find channel networkConfig
        NetworkConfig.ChannelInfo channelInfo = this.networkConfig.getChannelInfo("control-channel");
		// As in createChannel, orderers come from the 'control-channel' entry regardless of
		// channelName.
		if (channelInfo == null) {
			throw new IllegalArgumentException(String.format("Channel %s not in config.", channelName));
		}
		log.debug(String.format("Found configuration for channel %s in config", channelName));
		// Reuses the Channel already known to the client; otherwise builds a bare Channel holding
		// every configured orderer, with no peers and not initialized.
		Channel channel = hfClient.getChannel(channelName);
		if (channel == null) {
			channel = hfClient.newChannel(channelName);
			for(String ordererName : channelInfo.getOrderersNames()) {
				channel.addOrderer(hfClient.newOrderer(
						ordererName,
						this.networkConfig.getOrdererUrl(ordererName),
						this.networkConfig.getOrdererProperties(ordererName)));
			}
		}
		// First orderer attached to the channel, used below as the update target; empty only if
		// the channel holds no orderers.
		Optional<Orderer> channelOrderer = channel.getOrderers().stream().findFirst();
		Common.Envelope ccEnvelope = Common.Envelope
				.parseFrom(updateChannelConfiguration.getUpdateChannelConfigurationAsBytes());
		Common.Payload ccPayload = Common.Payload.parseFrom(ccEnvelope.getPayload());
		Configtx.ConfigUpdateEnvelope configUpdateEnv = Configtx.ConfigUpdateEnvelope
				.parseFrom(ccPayload.getData());

		ArrayList<byte[]> providedSignatures = new ArrayList<>();
		// Signatures already embedded in the update envelope are kept first in the list.
		for (int i=0; i<configUpdateEnv.getSignaturesCount(); i++) {
			Configtx.ConfigSignature signature = configUpdateEnv.getSignatures(i);
			providedSignatures.add(signature.toByteArray());
		}

		ByteString configUpdate = configUpdateEnv.getConfigUpdate();
		// Replaces the envelope bytes with the bare ConfigUpdate, so the orderer and own
		// signatures below are computed over the update itself rather than over the wrapping
		// envelope.
		updateChannelConfiguration.setUpdateChannelConfiguration(configUpdate.toByteArray());

		try {
			HFClient ordererClient = this.hfClientManager.getOrdererClient();
			byte[] ordererSignature = ordererClient.getUpdateChannelConfigurationSignature(updateChannelConfiguration, ordererClient.getUserContext());
			providedSignatures.add(ordererSignature);
		}
		catch (IllegalArgumentException e) {
			log.error("Skipping orderer signature for channel update because of ", e);
		}

		// This client's own signature follows the orderer's; the other company's signature, when
		// given, goes last.
		providedSignatures.add(
				hfClient.getUpdateChannelConfigurationSignature(updateChannelConfiguration,
						hfClient.getUserContext())
		);
		// A null otherCompanySignature just means there is no extra signer.
		if(otherCompanySignature != null){
			log.debug(String.valueOf(otherCompanySignature.length));
			log.debug(Base64.getEncoder().encodeToString(otherCompanySignature));
			providedSignatures.add(otherCompanySignature);
		}
		// Names the orderer explicitly when one exists; otherwise the overload without an orderer
		// argument is called.
		if(channelOrderer.isPresent()){
			channel.updateChannelConfiguration(updateChannelConfiguration, channelOrderer.get(),
					providedSignatures.toArray(new byte[0][]));
		}else{
			channel.updateChannelConfiguration(updateChannelConfiguration, providedSignatures.toArray(new byte[0][]));
		}

		log.debug("Updated channel " + channel.getName());
		return channel;
	}

	@Override
	public Channel joinChannel(String channelName) throws Exception {
		// Delegates with forceJoin false, so peers already on the channel are attached rather than
		// rejoined.
		return this.joinChannel(channelName, false);
	}
	@Override
	public Channel joinChannel(String channelName, boolean forceJoin) throws Exception {
		if (channelName == null || channelName.isEmpty()) {
			throw new IllegalArgumentException("Channel name cannot be null or empty.");
		}

        //find channel networkConfig
        NetworkConfig.ChannelInfo channelInfo = networkConfig.getChannelInfo("control-channel");
		if (channelInfo == null) {
			throw new IllegalArgumentException(String.format("Channel %s not in config.", channelName));
		}
		log.debug(String.format("Found configuration for channel %s in config", channelName));
		Channel channel = hfClient.getChannel(channelName);
		if (channel == null) {
			// Same fallback as updateChannel: a new Channel with every orderer of the
			// 'control-channel' entry.
			channel = hfClient.newChannel(channelName);
			for(String ordererName : channelInfo.getOrderersNames()) {
				channel.addOrderer(hfClient.newOrderer(
						ordererName,
						networkConfig.getOrdererUrl(ordererName),
						networkConfig.getOrdererProperties(ordererName)));
			}
		}
		
		//join peers
		Map<String, Channel.PeerOptions> peerOptionsMap = channelInfo.getPeersWithOptions();

		// Each peer named in the channel entry is built fresh from the config with its per-peer
		// options; missing properties become an empty Properties.
		for (String peerName : peerOptionsMap.keySet()) {
			String peerLocation = networkConfig.getPeerLocation(peerName);
			Properties peerProperties = networkConfig.getPeerProperties(peerName);
			if(peerProperties == null) {
				peerProperties = new Properties();
			}
			Peer peer = hfClient.newPeer(peerName, peerLocation, peerProperties);
			// Without forceJoin, a peer whose queryChannels result already lists channelName is
			// only added to the local Channel; otherwise, and always when forceJoin is true, a
			// join proposal is sent. Example: forceJoin false and the peer reports {a, b}; joining
			// 'a' adds it, joining 'c' joins it.
			if (!forceJoin && hfClient.queryChannels(peer).contains(channelName)) {
				channel.addPeer(peer, peerOptionsMap.get(peerName));
				log.debug(String.format("Peer %s added to channel %s", peerName, channelName));
			} else {
				channel.joinPeer(peer, peerOptionsMap.get(peerName));
				log.debug(String.format("Peer %s joined channel %s", peerName, channelName));
			}
		}
		log.debug("chaincodeListeners: " + blockListeners);
		// A listener is registered once per matching entry in its getChannelNames(), so a name
		// listed twice registers it twice; registration happens before initialize.
		if(blockListeners != null){
			for(ChannelBlockListener blockListener: blockListeners){
				for(String listenerChannelName: blockListener.getChannelNames()){
					if(channel.getName().equals(listenerChannelName)){
						channel.registerBlockListener(blockListener);
					}
				}
			}
		}
		log.debug("chaincodeListeners: " + chaincodeListeners);
		// Chaincode listeners register with their own chaincode id and event name patterns,
		// matched by channel name the same way.
		if(chaincodeListeners != null){
			for(ChannelChaincodeEventListener chaincodeListener: chaincodeListeners){
				for(String listenerChannelName: chaincodeListener.getChannelNames()){
					if(channel.getName().equals(listenerChannelName)){
						channel.registerChaincodeEventListener(
								chaincodeListener.getChaincodeIdPattern(),
								chaincodeListener.getEventNamePattern(),
								chaincodeListener
						);
					}
				}
			}
		}
		log.debug("peers: " + channel.getPeers());
		// Runs last, after all peers and listeners have been attached.
		channel.initialize();
		return channel;
	}
	
	@Override
	public Channel getChannel(String channelName) {
		// Only looks in hfClient's registry with no network call; unknown names give null.
		return hfClient.getChannel(channelName);
	}
	
	@Override
	public Set<Channel> getAllChannels() throws ProposalException, InvalidArgumentException {
		// Names come from the anchor peer; names with no local Channel map to null, so the set can
		// contain one null element.
		return this.getAllChannelNames()
				.stream()
				.map(this::getChannel)
				.collect(Collectors.toSet());
	}
	
	@Override
	public Set<String> getAllChannelNames() throws ProposalException, InvalidArgumentException {
		// Builds a fresh Peer for the client organization's anchor peer; queryChannels returns the
		// channels that peer has joined, not those known locally.
		String anchorPeerName = networkConfig.getClientOrganization().getAnchorPeerName();
		Peer anchorPeer = hfClient.newPeer(
				anchorPeerName,
				networkConfig.getPeerLocation(anchorPeerName),
				networkConfig.getPeerProperties(anchorPeerName)
		);

		return hfClient.queryChannels(anchorPeer);
	}

	@Autowired(required = false)
	public void setBlockListeners(List<ChannelBlockListener> blockListeners){
		// Copies into a new list so later changes to the injected list do not reach this manager.
		this.blockListeners = new ArrayList<>();
		if(blockListeners != null){
			this.blockListeners.addAll(blockListeners);
		}
	}

	@Autowired(required = false)
	public void setChaincodeListeners(List<ChannelChaincodeEventListener> chaincodeListeners){
		// Copies the injected list, as setBlockListeners does.
		this.chaincodeListeners = new ArrayList<>();
		if(chaincodeListeners != null){
			this.chaincodeListeners.addAll(chaincodeListeners);
		}
	}

}

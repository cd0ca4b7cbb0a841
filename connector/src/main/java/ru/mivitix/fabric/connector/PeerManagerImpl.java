/*
 * Builds SDK Peer objects from the client organization's NetworkConfig, using the default HFClient
 * from HFClientManager. Every call creates new Peer instances from the configured location and
 * properties, and nothing is cached.
 */
package ru.mivitix.fabric.connector;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PeerManagerImpl implements PeerManager {

    private static final Log log = LogFactory.getLog(PeerManagerImpl.class);

    private final NetworkConfig networkConfig;
    private final HFClientManager clientManager;

    @Autowired
    public PeerManagerImpl(NetworkConfigManager networkConfigManager, HFClientManager clientManager) {
        this.clientManager = clientManager;
        // Fixed at construction to the client organization's config from NetworkConfigManager.
        this.networkConfig = networkConfigManager.getClientConfig();
    }

    @Override
    public String getAnchorPeerName() {
        return networkConfig.getClientOrganization().getAnchorPeerName();
    }

    @Override
    public Peer getAnchorPeer() throws InvalidArgumentException {
        String anchorPeerName = networkConfig.getClientOrganization().getAnchorPeerName();
        return clientManager.getClient().newPeer(
                anchorPeerName,
                networkConfig.getPeerLocation(anchorPeerName),
                networkConfig.getPeerProperties(anchorPeerName)
        );
    }

    @Override
    public Set<String> getAllPeerNames() {
        // Copied into a new set, so callers can change the result without touching the config's
        // collection.
        return new HashSet<>(networkConfig.getPeerNames());
    }

    @Override
    public Set<Peer> getAllPeers() throws InvalidArgumentException {
        // Covers every peer name in the config, not only the anchor peer; one new Peer is built
        // per name.
        Set<String> peerNames = this.getAllPeerNames();

        Set<Peer> peers = new HashSet<>();
        for (String peerName : peerNames) {
            peers.add(this.getPeer(peerName));
        }
        return peers;
    }

    @Override
    public Peer getPeer(String peerName) throws InvalidArgumentException {
        // Location and properties are read from the config on every call.
        return clientManager.getClient().newPeer(peerName, networkConfig.getPeerLocation(peerName), networkConfig.getPeerProperties(peerName));
    }
    
}

package ru.mivitix.fabric.connector;

import java.util.Set;

import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;

/**
 * Peer lookups scoped to this client's organization network config.
 */
public interface PeerManager {

    /**
     * Returns name of anchor peer of this client's organization
     * @return String
     */
    String getAnchorPeerName();

    /**
     * Creates Peer object of anchor peer of this client's organization
     * @return Peer
     * @throws InvalidArgumentException
     */
    Peer getAnchorPeer() throws InvalidArgumentException;

    /**
     * Lists all of the peers of the network
     * @return Set&lt;String&gt;
     */
    Set<String> getAllPeerNames();
    /**
     * Builds a Peer for each name returned by getAllPeerNames.
     */
    Set<Peer> getAllPeers() throws InvalidArgumentException ;
    /**
     * Builds a new Peer object on every call.
     */
    Peer getPeer(String peerName) throws InvalidArgumentException;
    
}

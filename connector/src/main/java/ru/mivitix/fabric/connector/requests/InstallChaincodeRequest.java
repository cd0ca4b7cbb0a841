/*
 * Mutable holder for a chaincode install, set through setters and printed by toString. It holds
 * the target peers, the chaincode name, path and version. Peers are normalised as they are set, so
 * getPeers returns bare host names.
 */
package ru.mivitix.fabric.connector.requests;

import java.util.Collection;
import java.util.stream.Collectors;

public class InstallChaincodeRequest {
    private Collection<String> peers;
    private String chaincodeName;
    private String chaincodePath;
    private String chaincodeVersion;

    public Collection<String> getPeers() {
        return peers;
    }

    /**
     * Throws NullPointerException if the collection or any entry is null. Only the text before the
     * first colon survives. For example, "peer0.org1:7051" becomes "peer0.org1", "a:1:2" becomes
     * "a", and ":7051" becomes an empty string. The result is a new list, so later changes to the
     * caller's collection do not reach this request.
     */
    public void setPeers(Collection<String> peers) {
        // keep only the host part of each peer, dropping any ":port" suffix
        this.peers = peers.stream().
                map(peer-> {
                    if (peer.contains(":"))
                        return peer.split(":")[0];
                    else
                        return peer;
                }).collect(Collectors.toList());
    }

    public String getChaincodeName() {
        return chaincodeName;
    }

    public void setChaincodeName(String chaincodeName) {
        this.chaincodeName = chaincodeName;
    }

    public String getChaincodePath() {
        return chaincodePath;
    }

    public void setChaincodePath(String chaincodePath) {
        this.chaincodePath = chaincodePath;
    }

    public String getChaincodeVersion() {
        return chaincodeVersion;
    }

    public void setChaincodeVersion(String chaincodeVersion) {
        this.chaincodeVersion = chaincodeVersion;
    }

    @Override
    public String toString() {
        // Peers print in their stripped form, because the field holds only the normalised hosts.
        return "InstallChaincodeRequest{" +
                "peers=" + peers +
                ", chaincodeName='" + chaincodeName + '\'' +
                ", chaincodePath='" + chaincodePath + '\'' +
                ", chaincodeVersion='" + chaincodeVersion + '\'' +
                '}';
    }
}

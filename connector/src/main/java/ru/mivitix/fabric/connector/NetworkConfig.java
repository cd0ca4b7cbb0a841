/*
 * Reads a Fabric connection profile twice, once through the SDK's NetworkConfig and once as a
 * plain javax.json object, and answers each lookup from whichever holds the data. Peer URLs, peer
 * and orderer properties, organizations and the peer admin come from the SDK parse; channel
 * entries and orderer URLs come from the raw JSON. The client organization is wrapped once at
 * construction, which also sets its peer admin's affiliation, so callers get the same OrgInfo
 * every time. A new ChannelInfo is built from the channel's JSON entry on each getChannelInfo
 * call.
 */
package ru.mivitix.fabric.connector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.User;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.exception.NetworkConfigurationException;

/**
 * A Fabric network config read from the common connection profile JSON. The SDK's own
 * {@link org.hyperledger.fabric.sdk.NetworkConfig} parses organizations, peers, orderers and the
 * peer admin; the channel entries, the orderer URLs and the anchor peer are read here from the
 * same JSON. The anchor peer of an organization is the first peer of its "peers" array.
 */
public class NetworkConfig {

    private final org.hyperledger.fabric.sdk.NetworkConfig sdkConfig;
    private final JsonObject json;
    private final OrgInfo clientOrganization;

    private NetworkConfig(org.hyperledger.fabric.sdk.NetworkConfig sdkConfig, JsonObject json) {
        this.sdkConfig = sdkConfig;
        this.json = json;
        this.clientOrganization = new OrgInfo(sdkConfig.getClientOrganization());
    }

    public static NetworkConfig fromJsonFile(File configFile)
            throws InvalidArgumentException, NetworkConfigurationException, IOException {
        // The SDK parse runs first, so a profile it rejects fails with its exception before the
        // second read. The file is then opened again and parsed with javax.json, and
        // try-with-resources closes both the reader and the stream.
        org.hyperledger.fabric.sdk.NetworkConfig sdkConfig = org.hyperledger.fabric.sdk.NetworkConfig.fromJsonFile(configFile);
        try (InputStream stream = new FileInputStream(configFile); JsonReader reader = Json.createReader(stream)) {
            return new NetworkConfig(sdkConfig, reader.readObject());
        }
    }

    public OrgInfo getClientOrganization() {
        return clientOrganization;
    }

    /**
     * Returns null when the config has no entry for the channel.
     */
    public ChannelInfo getChannelInfo(String channelName) {
        JsonObject channels = json.getJsonObject("channels");
        // A missing channels section, a missing channel key and a channel value that is not an
        // object all give null here, rather than letting getJsonObject fail on a wrong type.
        if (channels == null || !(channels.get(channelName) instanceof JsonObject)) {
            return null;
        }
        return new ChannelInfo(channels.getJsonObject(channelName));
    }

    public String getOrdererUrl(String ordererName) throws InvalidArgumentException {
        JsonObject orderers = json.getJsonObject("orderers");
        JsonObject orderer = orderers == null ? null : orderers.getJsonObject(ordererName);
        // getString with a default gives null when url is absent or is not a string, so a missing
        // orderers section, a missing orderer and a bad url all end in the same
        // InvalidArgumentException.
        if (orderer == null || orderer.getString("url", null) == null) {
            throw new InvalidArgumentException("Orderer " + ordererName + " has no url in the network config");
        }
        return orderer.getString("url");
    }

    public Properties getOrdererProperties(String ordererName) throws InvalidArgumentException {
        return sdkConfig.getOrdererProperties(ordererName);
    }

    public String getPeerLocation(String peerName) throws InvalidArgumentException {
        return sdkConfig.getPeerUrl(peerName);
    }

    public Properties getPeerProperties(String peerName) throws InvalidArgumentException {
        return sdkConfig.getPeerProperties(peerName);
    }

    public Collection<String> getPeerNames() {
        return sdkConfig.getPeerNames();
    }

    /**
     * The client organization: its name, MSP id, peers, anchor peer and peer admin.
     */
    public static class OrgInfo {

        private final org.hyperledger.fabric.sdk.NetworkConfig.OrgInfo sdkOrgInfo;

        private OrgInfo(org.hyperledger.fabric.sdk.NetworkConfig.OrgInfo sdkOrgInfo) {
            this.sdkOrgInfo = sdkOrgInfo;
            // Clients look their own config up by the affiliation of their user context.
            if (sdkOrgInfo.getPeerAdmin() != null) {
                sdkOrgInfo.getPeerAdmin().setAffiliation(sdkOrgInfo.getName());
            }
        }

        public String getName() {
            return sdkOrgInfo.getName();
        }

        public String getMspId() {
            return sdkOrgInfo.getMspId();
        }

        public List<String> getPeerNames() {
            return sdkOrgInfo.getPeerNames();
        }

        public String getAnchorPeerName() {
            List<String> peerNames = sdkOrgInfo.getPeerNames();
            // The order comes from the organization's peers array: with peers ['peer1','peer0']
            // the anchor is peer1. An organization with no peers has no anchor, and null is
            // returned.
            return peerNames.isEmpty() ? null : peerNames.get(0);
        }

        /**
         * The admin built from adminPrivateKey and signedCert, or null when they are absent.
         */
        public User getPeerAdmin() {
            return sdkOrgInfo.getPeerAdmin();
        }
    }

    /**
     * A channel entry: its orderer names and its peers with their roles.
     */
    public static class ChannelInfo {

        private final List<String> orderersNames = new ArrayList<>();
        /**
         * LinkedHashMap keeps the peers in the order of the channel's JSON keys.
         */
        private final Map<String, Channel.PeerOptions> peersWithOptions = new LinkedHashMap<>();

        private ChannelInfo(JsonObject channel) {
            // orderers is read only when it is an array; when it is absent or of another type, the
            // list stays empty.
            if (channel.get("orderers") != null && channel.get("orderers").getValueType() == JsonValue.ValueType.ARRAY) {
                channel.getJsonArray("orderers").getValuesAs(JsonString.class).forEach(s -> orderersNames.add(s.getString()));
            }
            JsonObject peers = channel.getJsonObject("peers");
            if (peers != null) {
                for (String peerName : peers.keySet()) {
                    JsonObject flags = peers.getJsonObject(peerName);
                    Channel.PeerOptions options = Channel.PeerOptions.createPeerOptions();
                    // As in the SDK, a role is set only by a true flag; no flag at all leaves every role.
                    for (Peer.PeerRole role : Peer.PeerRole.values()) {
                        String flag = role == Peer.PeerRole.SERVICE_DISCOVERY ? "discover" : role.getPropertyName();
                        // A false or missing flag adds nothing: peer1 in the test profile has
                        // endorsingPeer false and ledgerQuery true, so its options hold only
                        // LEDGER_QUERY.
                        if (flags.getBoolean(flag, false)) {
                            options.addPeerRole(role);
                        }
                    }
                    peersWithOptions.put(peerName, options);
                }
            }
        }

        /**
         * The stored list and map themselves are returned, so a caller's change reaches this
         * ChannelInfo.
         */
        public List<String> getOrderersNames() {
            return orderersNames;
        }

        public Map<String, Channel.PeerOptions> getPeersWithOptions() {
            return peersWithOptions;
        }
    }
}

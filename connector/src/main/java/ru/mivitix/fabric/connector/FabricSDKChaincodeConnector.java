/*
 * Connects Spring services to a Hyperledger Fabric network through the Fabric Java SDK and the
 * Fabric CA client. It enrolls users and issues HS256 JWTs for them, creates, updates and joins
 * channels, installs, instantiates and upgrades Go chaincode, and invokes or queries chaincode.
 * Orderer and peer addresses come from NetworkConfigManager, chosen by the caller's affiliation.
 * HFClientManager supplies the default client and a separate orderer client whose signature is
 * added to channel configuration transactions. Channel setup must come first: joinChannel attaches
 * peers and listeners and initializes the channel, and later invoke and query calls find their
 * peer among that channel's peers.
 */
package ru.mivitix.fabric.connector;

import com.google.protobuf.ByteString;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.protos.common.Common;
import org.hyperledger.fabric.protos.common.Configtx;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.ChaincodeCollectionConfiguration;
import org.hyperledger.fabric.sdk.ChaincodeEndorsementPolicy;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.ChannelConfiguration;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.InstallProposalRequest;
import org.hyperledger.fabric.sdk.InstantiateProposalRequest;
import org.hyperledger.fabric.sdk.Orderer;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.QueryByChaincodeRequest;
import org.hyperledger.fabric.sdk.TransactionProposalRequest;
import org.hyperledger.fabric.sdk.TransactionRequest;
import org.hyperledger.fabric.sdk.UpdateChannelConfiguration;
import org.hyperledger.fabric.sdk.UpgradeProposalRequest;
import org.hyperledger.fabric.sdk.exception.ChaincodeCollectionConfigurationException;
import org.hyperledger.fabric.sdk.exception.ChaincodeEndorsementPolicyParseException;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.exception.ProposalException;
import org.hyperledger.fabric.sdk.security.CryptoSuite;
import org.hyperledger.fabric_ca.sdk.HFCAClient;
import org.hyperledger.fabric_ca.sdk.RegistrationRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import ru.mivitix.fabric.connector.listeners.ChannelBlockListener;
import ru.mivitix.fabric.connector.listeners.ChannelChaincodeEventListener;
import ru.mivitix.fabric.connector.requests.ChannelInfo;
import ru.mivitix.fabric.connector.requests.InstallChaincodeRequest;
import ru.mivitix.fabric.connector.requests.UserEnrollResponse;
import ru.mivitix.fabric.connector.samples.SampleOrg;
import ru.mivitix.fabric.connector.samples.SampleStore;
import ru.mivitix.fabric.connector.samples.SampleUser;

/**
 * Singleton Spring bean. Across calls it keeps the SampleStore, which getUserToken replaces on
 * every call, and the listener lists that the optional setters fill after construction.
 */
@Component
public class FabricSDKChaincodeConnector implements ChaincodeConnector {

    private final static Log log = LogFactory.getLog(FabricSDKChaincodeConnector.class);

    @Value("${ru.mivitix.fabric.connector.proposal-wait-time.install:120}")
    private long INSTALL_PROPOSAL_WAIT_TIME;

    /**
     * Given in seconds. instantiateChaincode multiplies it by 1000, so the default of 120 becomes
     * a 120000 ms proposal wait.
     */
    @Value("${ru.mivitix.fabric.connector.proposal-wait-time.instantiate:120}")
    private long INSTANTIATE_PROPOSAL_WAIT_TIME;

    /**
     * Given in seconds and multiplied by 1000 in upgradeChaincode, so the default of 120 becomes
     * 120000 ms.
     */
    @Value("${ru.mivitix.fabric.connector.proposal-wait-time.upgrade:120}")
    private long UPGRADE_PROPOSAL_WAIT_TIME;

    /**
     * Given in seconds. The default of 1800 becomes 1800000 ms, which is 30 minutes, in
     * invokeChaincodeAsync.
     */
    @Value("${ru.mivitix.fabric.connector.proposal-wait-time.invoke:1800}")
    private long INVOKE_PROPOSAL_WAIT_TIME;

    /**
     * Given in seconds. The default of 1800 becomes 1800000 ms in queryChaincodeAsync.
     */
    @Value("${ru.mivitix.fabric.connector.proposal-wait-time.query:1800}")
    private long QUERY_PROPOSAL_WAIT_TIME;

    /**
     * HMAC key that getUserToken signs with and validateToken verifies with. Both encode it as
     * UTF-8 bytes, so changing it makes every token issued earlier fail verification.
     */
    private final static String JWT_SECRET = "<JWT_SECRET>";
    /**
     * Milliseconds added to the current time at issue. 1,000,000 ms puts a token's expiry about 16
     * minutes 40 seconds after it is created.
     */
    private static final Long TOKEN_EXPIRE_TIME = 1000000L;

    /**
     * Resolves the NetworkConfig for an affiliation, or the default one, which supplies orderer
     * and peer URLs and properties.
     */
    private final NetworkConfigManager networkConfigManager;
    /**
     * Supplies the default HFClient used by the shortcut methods, and the orderer client that
     * co-signs channel configurations.
     */
    private final HFClientManager clientManager;

    /**
     * Backing file for SampleStore, built from java.io.tmpdir plus a fixed relative path. Every
     * SampleStore this class creates is given this same file.
     */
    private File sampleStoreFile = new File(System.getProperty("java.io.tmpdir") + "/hfca/HFCSampletest.properties");
    /**
     * Replaced on every getUserToken call. getAdminForOrg reads whichever store that call has just
     * set.
     */
    private SampleStore sampleStore;

    /**
     * Stays null unless Spring calls the optional setter. joinChannel null-checks both lists, so
     * having no listener beans is tolerated.
     */
    private List<ChannelBlockListener> blockListeners;
    private List<ChannelChaincodeEventListener> chaincodeListeners;

    /**
     * The SampleStore is created eagerly, so the field is never null before the first token
     * request.
     */
    @Autowired
    public FabricSDKChaincodeConnector(NetworkConfigManager networkConfigManager,
                                       HFClientManager clientManager) {
        this.clientManager = clientManager;
        log.info("FabricSDKChaincodeConnector started");
        this.networkConfigManager = networkConfigManager;
        sampleStore = new SampleStore(sampleStoreFile);
    }

    /**
     * Registers the user with the organization's CA if needed, enrolls the user if needed, then
     * returns a signed JWT. The order matters: registration yields the enrollment secret that
     * enroll consumes, and the registrar admin is enrolled on demand through getAdminForOrg.
     */
    @Override
    public UserEnrollResponse getUserToken(String username, String orgName) throws Exception {

        // A new store over the same file is created on each call, and getAdminForOrg below uses
        // this instance as well.
        sampleStore = new SampleStore(sampleStoreFile);

        log.debug("endpoint: '/users', ... " + username + " , " + orgName);
        // The org object is rebuilt on every request. Registration and enrollment below both go
        // through its CA client.
        SampleOrg org1 = new SampleOrg(orgName, "22");
        log.debug(String.valueOf(org1));

        HFCAClient ca = org1.getCAClient();

        SampleUser user = sampleStore.getMember(username, orgName);


        if (!user.isRegistered()) {  // users need to be registered AND enrolled
            // Registering a user needs an enrolled registrar. The org's own admin is reused if it
            // is already enrolled; otherwise the store's admin is enrolled with the CA.
            SampleUser admin = org1.getAdmin();
            if (admin == null || !admin.isEnrolled()) {
                admin = getAdminForOrg(org1);
            }

            RegistrationRequest rr = null;
            try {
                // The affiliation sent to the CA is the same for every user, whatever orgName
                // says. If the request cannot be built, a response carrying only the username and
                // no token is returned.
                rr = new RegistrationRequest(username, "org1.department1");
            } catch (Exception e) {
                e.printStackTrace();
                return new UserEnrollResponse(username);
            }
            // The CA returns the secret that enrollment needs. Storing it on the user lets the
            // enroll step below run in this same call.
            user.setEnrollmentSecret(ca.register(rr, admin));
        }

        // A user who is already enrolled skips the CA round trip. A newly enrolled user is given
        // the org's MSP id.
        if (!user.isEnrolled()) {
            user.setEnrollment(ca.enroll(user.getName(), user.getEnrollmentSecret()));
            user.setMspId(org1.getMSPID());
        }

        // State is saved before the token is issued, so a later call for the same user takes the
        // already-registered, already-enrolled path.
        user.saveState();
        org1.addUser(user);

        // Expiry is now plus TOKEN_EXPIRE_TIME. For example, a token issued at time t expires at t
        // + 1,000,000 ms.
        Date expireDate = new Date();
        expireDate.setTime(new Date().getTime() + TOKEN_EXPIRE_TIME);

        // The token carries only the expiry, username and orgName claims, signed with HS256 over
        // JWT_SECRET. validateToken reads back the same two name claims.
        String token = Jwts.builder()
                .setExpiration(expireDate)
                .claim("username", username)
                .claim("orgName", orgName)
                .signWith(SignatureAlgorithm.HS256, JWT_SECRET.getBytes(StandardCharsets.UTF_8))
                .compact();

        return new UserEnrollResponse(username, token);
    }

    /**
     * Returns either an error text or "username/orgName" read from the token. Both are plain
     * strings, so callers must tell them apart by content. A bad signature or an expired token
     * makes the JJWT parser throw rather than return a message.
     */
    @Override
    public String validateToken(String authHeader) {

        log.debug("Validating authorization header");
        if (authHeader == null || authHeader.isEmpty()) {
            return "Authorization header required";
        }

        // The token is taken as the second space-separated part of the header. For example,
        // "Bearer abc.def.ghi" yields "abc.def.ghi".
        if (!authHeader.contains("Bearer")) {
            return "You should use bearer token";
        }
        String token = authHeader.split(" ")[1];

        Jws<Claims> claims = Jwts.parser()
                .setSigningKey(JWT_SECRET.getBytes(StandardCharsets.UTF_8))
                .parseClaimsJws(token);

        // For example, claims username=user1 and orgName=org1 produce "user1/org1".
        return claims.getBody().get("username") + "/" + claims.getBody().get("orgName");
    }

    /**
     * Gets the "admin" member for the org from the current sampleStore and enrolls it with the CA
     * if it is not yet enrolled. It then attaches the admin to the org, so that org's getAdmin
     * returns it afterwards.
     */
    private SampleUser getAdminForOrg(SampleOrg sampleOrg) throws Exception {
        String TEST_ADMIN_NAME = "admin";

        SampleUser admin = this.sampleStore.getMember(TEST_ADMIN_NAME, sampleOrg.getName());
        if (!admin.isEnrolled()) {  //Preregistered admin only needs to be enrolled with Fabric caClient.
            HFCAClient caClient = sampleOrg.getCAClient();

            // The CA client is given a crypto suite before enroll, which needs one to create the
            // enrollment request.
            caClient.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());

            // The enrollment obtained here is what lets this admin act as registrar in
            // getUserToken.
            admin.setEnrollment(caClient.enroll(admin.getName(), "<ADMIN_PASSWORD>"));

            admin.setMspId(sampleOrg.getMSPID());
        }

        sampleOrg.setAdmin(admin); // The admin of this org

        return admin;
    }

    /**
     * Creates a new channel from a serialized channel-creation transaction. It gathers signatures
     * from the caller, from the transaction itself and from the orderer client, then submits
     * through one orderer. That orderer comes from the config entry named "control-channel" in the
     * caller's affiliation config, not from channelName.
     */
    @Override
    public ChannelInfo createChannel(
            HFClient client,
            String channelName,
            byte[] channelTx) throws Exception {
        log.debug("Constructing channel " + channelName);

        log.debug("client: " + client);

        log.debug("client.getUserContext(): " + client.getUserContext());
        log.debug("client.getUserContext().getAffiliation(): " + client.getUserContext().getAffiliation());
        // The config is chosen by the user context's affiliation, so the client must already have
        // a user context; the debug lines above dereference it too.
        NetworkConfig config = networkConfigManager.getClientConfig(client.getUserContext().getAffiliation());

        // This check runs after the config lookup, so a client without a user context fails before
        // a null name is reported.
        if (channelName == null) {
            throw new Exception("Invalid channel name: " + channelName);
        }

        final NetworkConfig.ChannelInfo channelInfo = config.getChannelInfo("control-channel");
        if (channelInfo == null) {
            throw new Exception(String.format("Channel %s not found in networkConfig", channelName));
        }
        // Only the first orderer name listed is used. iterator().next() throws if the entry lists
        // no orderers.
        String ordererName = channelInfo.getOrderersNames().iterator().next();
        Orderer anOrderer = client.newOrderer(ordererName,
                config.getOrdererUrl(ordererName),
                config.getOrdererProperties(ordererName));

        //Here we create the channel configuration and load the transaction into it.
        final ChannelConfiguration channelConfiguration = new ChannelConfiguration(channelTx);
        // Unwraps envelope, then payload, then ConfigUpdateEnvelope to reach the signatures
        // already embedded in the transaction. The channel header is parsed, but its result is
        // discarded.
        Common.Envelope ccEnvelope = Common.Envelope.parseFrom(channelConfiguration.getChannelConfigurationAsBytes());
        Common.Payload ccPayload = Common.Payload.parseFrom(ccEnvelope.getPayload());
        Common.ChannelHeader.parseFrom(ccPayload.getHeader().getChannelHeader());
        Configtx.ConfigUpdateEnvelope configUpdateEnv = Configtx.ConfigUpdateEnvelope.parseFrom(ccPayload.getData());

        // Signatures are collected in this order: the caller's first, then the embedded ones, then
        // the orderer client's.
        ArrayList<byte[]> providedSignatures = new ArrayList<>();

        providedSignatures.add(client.getChannelConfigurationSignature(channelConfiguration, client.getUserContext()));

        // Each embedded ConfigSignature is serialized back to raw bytes so it can be passed
        // together with the signatures the SDK produced.
        for (int i = 0; i < configUpdateEnv.getSignaturesCount(); i++) {
            final Configtx.ConfigSignature signature = configUpdateEnv.getSignatures(i);
            providedSignatures.add(signature.toByteArray());
        }

        // The orderer signature is best effort. If the orderer client raises
        // IllegalArgumentException, the error is logged and the channel is created with the
        // remaining signatures.
        try {
            HFClient ordererClient = clientManager.getOrdererClient();
            byte[] ordererSignature = ordererClient.getChannelConfigurationSignature(channelConfiguration, ordererClient.getUserContext());

            providedSignatures.add(ordererSignature);
        } catch (IllegalArgumentException e) {
            log.error("Skipping orderer signature for channel update because of ", e);
        }

        // Sends the creation transaction to the chosen orderer with every signature gathered above
        // and wraps the resulting channel for the caller.
        final Channel newChannel = client.newChannel(channelName,
                anOrderer,
                channelConfiguration,
                providedSignatures.toArray(new byte[0][]));
        log.debug("Created channel " + newChannel.getName());

        return new ChannelInfo(newChannel);
    }

    /**
     * File-based overload. It reads the update transaction and, if given, a detached signature
     * from another organization fully into memory, then delegates to the byte-array overload.
     * try-with-resources closes both streams even when the update fails.
     */
    @Override
    public ChannelInfo updateChannel(
            HFClient client,
            String channelName,
            File channelTx,
            File otherCompanySignature) throws Exception {
        // Rejected up front because FileInputStream would otherwise throw NullPointerException for
        // a null file.
        if (channelTx == null) {
            throw new InvalidArgumentException("channelTx must be non-null");
        }

        try (InputStream channelTxIs = new FileInputStream(channelTx)) {
            if (otherCompanySignature != null) {
                try (InputStream otherCompanySignatureIs = new FileInputStream(otherCompanySignature)) {
                    return updateChannel(client, channelName, IOUtils.toByteArray(channelTxIs), IOUtils.toByteArray(otherCompanySignatureIs));
                }
            } else {
                return updateChannel(client, channelName, IOUtils.toByteArray(channelTxIs), null);
            }
        }
    }

    /**
     * Applies a channel configuration update. It reuses the client's channel or builds one from
     * the configured orderers, collects signatures (embedded, orderer client, caller, other
     * organization), and submits to the channel's first orderer when there is one.
     */
    @Override
    public ChannelInfo updateChannel(
            HFClient client,
            String channelName,
            byte[] channelUpdate,
            byte[] otherCompanySignature) throws Exception {
        log.debug("Updating channel " + channelName);

        log.debug("client: " + client);

        log.debug("client.getUserContext(): " + client.getUserContext());
        log.debug("client.getUserContext().getAffiliation(): " + client.getUserContext().getAffiliation());
        NetworkConfig config = networkConfigManager.getClientConfig(client.getUserContext().getAffiliation());

        // Built before the channelName check, so a malformed update fails before name validation
        // happens.
        final UpdateChannelConfiguration updateChannelConfiguration = new UpdateChannelConfiguration(channelUpdate);

        if (channelName == null) {
            throw new Exception("Invalid channel name: " + channelName);
        }

        // As in createChannel, orderers come from the "control-channel" config entry whatever
        // channelName is.
        final NetworkConfig.ChannelInfo channelInfo = config.getChannelInfo("control-channel");
        if (channelInfo == null) {
            throw new InvalidArgumentException(String.format("Channel %s not in config.", channelName));
        }
        log.debug(String.format("Found configuration for channel %s in config", channelName));

        // Reuses a channel object this client already knows. Otherwise it creates a bare channel
        // holding every configured orderer, without calling initialize.
        Channel channel = client.getChannel(channelName);
        if (channel == null) {
            channel = client.newChannel(channelName);
            for (String ordererName : channelInfo.getOrderersNames()) {
                channel.addOrderer(client.newOrderer(ordererName,
                        config.getOrdererUrl(ordererName),
                        config.getOrdererProperties(ordererName)));
            }
        }
        // Taken before parsing. It is empty only when the channel has no orderers at all, and that
        // case goes to the overload without an orderer below.
        final Optional<Orderer> channelOrderer = channel.getOrderers().stream().findFirst();
        Common.Envelope ccEnvelope = Common.Envelope.parseFrom(updateChannelConfiguration.getUpdateChannelConfigurationAsBytes());
        Common.Payload ccPayload = Common.Payload.parseFrom(ccEnvelope.getPayload());
        Common.ChannelHeader.parseFrom(ccPayload.getHeader().getChannelHeader());
        Configtx.ConfigUpdateEnvelope configUpdateEnv = Configtx.ConfigUpdateEnvelope.parseFrom(ccPayload.getData());

        ArrayList<byte[]> providedSignatures = new ArrayList<>();

        for (int i = 0; i < configUpdateEnv.getSignaturesCount(); i++) {
            final Configtx.ConfigSignature signature = configUpdateEnv.getSignatures(i);
            providedSignatures.add(signature.toByteArray());
        }

        // The update object is overwritten with just the inner ConfigUpdate bytes. This must
        // happen before signing, because the orderer and caller signatures below are made over
        // these stripped bytes, not the whole envelope.
        final ByteString configUpdate = configUpdateEnv.getConfigUpdate();
        updateChannelConfiguration.setUpdateChannelConfiguration(configUpdate.toByteArray());

        // The same best-effort orderer signature as in createChannel, but computed over the
        // stripped update bytes.
        try {
            HFClient ordererClient = clientManager.getOrdererClient();
            byte[] ordererSignature = ordererClient.getUpdateChannelConfigurationSignature(updateChannelConfiguration, ordererClient.getUserContext());

            providedSignatures.add(ordererSignature);
        } catch (IllegalArgumentException e) {
            log.error("Skipping orderer signature for channel update because of ", e);
        }


        // The caller always signs here. Unlike in createChannel, its signature comes after the
        // embedded and orderer signatures.
        providedSignatures.add(client.getUpdateChannelConfigurationSignature(updateChannelConfiguration, client.getUserContext()));

        // A detached signature from another organization is appended unchanged. Its length and
        // Base64 form are logged at debug level.
        if (otherCompanySignature != null) {
            log.debug(String.valueOf(otherCompanySignature.length));
            log.debug(Base64.getEncoder().encodeToString(otherCompanySignature));
            providedSignatures.add(otherCompanySignature);
        }

        // When an orderer is known, the update is sent to it explicitly; otherwise the SDK
        // overload that takes no orderer is used.
        if (channelOrderer.isPresent()) {
            channel.updateChannelConfiguration(updateChannelConfiguration, channelOrderer.get(), providedSignatures.toArray(new byte[0][]));
        } else {
            channel.updateChannelConfiguration(updateChannelConfiguration, providedSignatures.toArray(new byte[0][]));
        }
        log.debug("Updated channel " + channel.getName());

        return new ChannelInfo(channel);
    }

    /**
     * Shortcut with forceJoin false, so peers already on the channel are added instead of joined
     * again.
     */
    @Override
    public ChannelInfo joinChannel(HFClient client, String reqData, String channelName) throws Exception {
        return joinChannel(client, reqData, channelName, false);
    }

    /**
     * Attaches every peer listed in the "control-channel" config entry to channelName. Peers that
     * already report membership are only added and the others are joined; with forceJoin true,
     * every peer is joined. It then registers listeners whose channel names match and initializes
     * the channel last, so those registrations exist when the channel starts.
     */
    @Override
    public ChannelInfo joinChannel(HFClient client, String reqData, String channelName, boolean forceJoin) throws Exception {

        NetworkConfig config = networkConfigManager.getClientConfig(client.getUserContext().getAffiliation());
        final NetworkConfig.ChannelInfo channelInfo = config.getChannelInfo("control-channel");
        if (channelInfo == null) {
            throw new InvalidArgumentException(String.format("Channel %s not in config.", channelName));
        }
        log.debug(String.format("Found configuration for channel %s in config", channelName));

        Channel channel = client.getChannel(channelName);
        if (channel == null) {
            channel = client.newChannel(channelName);
            for (String ordererName : channelInfo.getOrderersNames()) {
                channel.addOrderer(client.newOrderer(ordererName,
                        config.getOrdererUrl(ordererName),
                        config.getOrdererProperties(ordererName)));
            }
        }
        // Peer names and roles come from the config's peer options map. A missing properties entry
        // is replaced by empty Properties, so newPeer never receives null.
        Map<String, Channel.PeerOptions> peerOptionsMap = channelInfo.getPeersWithOptions();
        for (final String peerName : peerOptionsMap.keySet()) {
            final String peerLocation = config.getPeerLocation(peerName);
            Properties peerProperties = config.getPeerProperties(peerName);
            if (peerProperties == null) {
                peerProperties = new Properties();
            }

            Peer peer = client.newPeer(peerName, peerLocation, peerProperties);
            // queryChannels asks the peer which channels it belongs to. With forceJoin false, a
            // peer already on the channel is only added, so it is not joined twice. With forceJoin
            // true, the query is skipped and every peer is joined.
            if (!forceJoin && client.queryChannels(peer).contains(channelName)) {
                channel.addPeer(peer, peerOptionsMap.get(peerName));
                log.debug(String.format("Peer %s added to channel %s", peerName, channelName));
            } else {
                channel.joinPeer(peer, peerOptionsMap.get(peerName));
                log.debug(String.format("Peer %s joined channel %s", peerName, channelName));
            }
        }

        // A block listener is registered only on channels it names; its list of channel names is
        // compared to this channel's name.
        log.debug("chaincodeListeners: " + blockListeners);
        if (blockListeners != null) {
            for (ChannelBlockListener listener : blockListeners) {
                for (String listenerChannelName : listener.getChannelNames()) {
                    if (channel.getName().equals(listenerChannelName)) {
                        channel.registerBlockListener(listener);
                    }
                }
            }
        }

        // Chaincode event listeners supply their own chaincode id and event name patterns, and
        // follow the same channel-name matching rule.
        log.debug("chaincodeListeners: " + chaincodeListeners);
        if (chaincodeListeners != null) {
            for (ChannelChaincodeEventListener listener : chaincodeListeners) {
                for (String listenerChannelName : listener.getChannelNames()) {
                    if (channel.getName().equals(listenerChannelName)) {
                        channel.registerChaincodeEventListener(
                                listener.getChaincodeIdPattern(),
                                listener.getEventNamePattern(),
                                listener);
                    }
                }
            }
        }

        log.debug("peers: " + channel.getPeers());

        // Called after peers and listeners are attached, so the initialized channel starts with
        // all of them in place.
        channel.initialize();

        return new ChannelInfo(channel);
    }

    /**
     * Returns null when the default client has no channel by that name; no channel is created
     * here.
     */
    @Override
    public Channel getChannel(String channelName) {
        return clientManager.getClient().getChannel(channelName);
    }

    /**
     * Asks the anchor peer for its channel names and maps each to the default client's Channel
     * object. A name the client has no Channel for maps to null, and because the result is a set,
     * at most one null entry remains.
     */
    @Override
    public Set<Channel> getAllChannels() throws ProposalException, InvalidArgumentException {
        return getAllChannelNames().stream().map(this::getChannel).collect(Collectors.toSet());
    }

    /**
     * Builds a temporary Peer for the client organization's anchor peer from the default config,
     * then asks it which channels it has joined.
     */
    @Override
    public Set<String> getAllChannelNames() throws ProposalException, InvalidArgumentException {
        NetworkConfig networkConfig = networkConfigManager.getClientConfig();
        String anchorPeerName = networkConfig.getClientOrganization().getAnchorPeerName();
        Peer anchorPeer = clientManager.getClient().newPeer(anchorPeerName,
                networkConfig.getPeerLocation(anchorPeerName), networkConfig.getPeerProperties(anchorPeerName));

        return clientManager.getClient().queryChannels(anchorPeer);
    }

    /**
     * Creates a new Peer object on every call. The peer is not attached to any channel.
     */
    @Override
    public Peer getAnchorPeer() throws InvalidArgumentException {
        NetworkConfig networkConfig = networkConfigManager.getClientConfig();
        String anchorPeerName = networkConfig.getClientOrganization().getAnchorPeerName();
        return clientManager.getClient().newPeer(
                anchorPeerName,
                networkConfig.getPeerLocation(anchorPeerName),
                networkConfig.getPeerProperties(anchorPeerName)
        );
    }

    /**
     * Installs Go chaincode on the peers named in the request, taking their addresses from the
     * caller's affiliation config. Returns a success message, or, if any peer rejects the
     * proposal, a message with the success count and the first failure's text. Other exceptions
     * are logged and rethrown.
     */
    @Override
    public String installChaincode(HFClient client, InstallChaincodeRequest request) throws Exception {
        NetworkConfig config = networkConfigManager.getClientConfig(client.getUserContext().getAffiliation());
        try {
            Collection<ProposalResponse> responses;
            Collection<ProposalResponse> successful = new LinkedList<>();
            Collection<ProposalResponse> failed = new LinkedList<>();

            ChaincodeID.Builder chaincodeIDBuilder = ChaincodeID.newBuilder()
                    .setName(request.getChaincodeName())
                    .setVersion(request.getChaincodeVersion());

            // The path is optional here. Without it, the chaincode ID carries only the name and
            // version.
            if (null != request.getChaincodePath()) {
                chaincodeIDBuilder.setPath(request.getChaincodePath());
            }

            ChaincodeID chaincodeID = chaincodeIDBuilder.build();
            ////////////////////////////
            //// Install Proposal Request
            //

            out("Creating install proposal");
            InstallProposalRequest installProposalRequest = client.newInstallProposalRequest();
            installProposalRequest.setChaincodeID(chaincodeID);

            log.debug(request.getChaincodePath());
            // The source location is taken from the GOPATH environment variable. The request path
            // only goes into the chaincode ID.
            installProposalRequest.setChaincodeSourceLocation(new File(System.getenv("GOPATH")));

            installProposalRequest.setChaincodeVersion(request.getChaincodeVersion());
            installProposalRequest.setChaincodeLanguage(TransactionRequest.Type.GO_LANG);

            out("Sending install proposal");

            // Only counts the targeted peers, for the log line below.
            int numInstallProposal = 0;
            List<Peer> peers = new ArrayList<>();
            for (String peername : request.getPeers()) {
                log.debug(peername);
                peers.add(client.newPeer(peername, config.getPeerLocation(peername), config.getPeerProperties(peername)));
            }

            numInstallProposal = numInstallProposal + peers.size();
            responses = client.sendInstallProposal(installProposalRequest, peers);

            // Only a SUCCESS status counts here. Responses are not checked for signature
            // verification, unlike in instantiate.
            for (ProposalResponse response : responses) {
                if (response.getStatus() == ProposalResponse.Status.SUCCESS) {
                    out(String.format("Successful install proposal response Txid: %s from peer %s", response.getTransactionID(), response.getPeer().getName()));
                    successful.add(response);
                } else {
                    failed.add(response);
                }
            }

            out(String.format("Received %d install proposal responses. Successful+verified: %d . Failed: %d", numInstallProposal, successful.size(), failed.size()));

            // Any failure is reported as a returned string rather than a thrown exception. For
            // example, 2 successes and 1 failure give "Not enough endorsers for install :2.  "
            // followed by the first failure's message.
            if (failed.size() > 0) {
                ProposalResponse first = failed.iterator().next();
                fail("Not enough endorsers for install :" + successful.size() + ".  " + first.getMessage());
                return "Not enough endorsers for install :" + successful.size() + ".  " + first.getMessage();
            }
        } catch (Exception e) {

            log.error("something went wrong", e);
            throw e;
        }
        return String.format("Chaincode %s successfully install on peers %s", request.getChaincodeName(), request.getPeers());
    }

    /**
     * Same flow as the request-based overload, except the chaincode bytes come from the given
     * stream and the path is always set on the ID.
     */
    @Override
    public String installChaincode(HFClient client,
                                   String[] peers,
                                          String chaincodeName,
                                          String chaincodePath,
                                          String chaincodeVersion,
                                          InputStream multipartFile) throws Exception {
        NetworkConfig config = networkConfigManager.getClientConfig(client.getUserContext().getAffiliation());
        try {

            Collection<ProposalResponse> responses;
            Collection<ProposalResponse> successful = new LinkedList<>();
            Collection<ProposalResponse> failed = new LinkedList<>();

            ChaincodeID.Builder chaincodeIDBuilder = ChaincodeID.newBuilder()
                    .setName(chaincodeName)
                    .setVersion(chaincodeVersion);
            chaincodeIDBuilder.setPath(chaincodePath);
            ChaincodeID chaincodeID = chaincodeIDBuilder.build();
            ////////////////////////////
            //// Install Proposal Request
            //

            out("Creating install proposal");

            InstallProposalRequest installProposalRequest = client.newInstallProposalRequest();
            installProposalRequest.setChaincodeID(chaincodeID);

            // Chaincode bytes come from this stream rather than a source directory. This method
            // does not close the stream.
            installProposalRequest.setChaincodeInputStream(multipartFile);

            installProposalRequest.setChaincodeVersion(chaincodeVersion);
            installProposalRequest.setChaincodeLanguage(TransactionRequest.Type.GO_LANG);

            out("Sending install proposal");

            int numInstallProposal = 0;
            List<Peer> peerList = new ArrayList<>();
            for (String peername : peers) {
                log.debug(peername);
                peerList.add(client.newPeer(peername, config.getPeerLocation(peername), config.getPeerProperties(peername)));
            }

            numInstallProposal = numInstallProposal + peerList.size();
            responses = client.sendInstallProposal(installProposalRequest, peerList);

            for (ProposalResponse response : responses) {
                if (response.getStatus() == ProposalResponse.Status.SUCCESS) {
                    out(String.format("Successful install proposal response Txid: %s from peer %s", response.getTransactionID(), response.getPeer().getName()));
                    successful.add(response);
                } else {
                    failed.add(response);
                }
            }

            out(String.format("Received %d install proposal responses. Successful+verified: %d . Failed: %d", numInstallProposal, successful.size(), failed.size()));

            if (failed.size() > 0) {
                ProposalResponse first = failed.iterator().next();
                fail("Not enough endorsers for install :" + successful.size() + ".  " + first.getMessage());
                return "Not enough endorsers for install :" + successful.size() + ".  " + first.getMessage();
            }
        } catch (Exception e) {

            log.error("something went wrong", e);
            throw e;
        }
        // Arrays.asList gives the peer names a readable list form in the message.
        return String.format("Chaincode %s successfully install on peers %s", chaincodeName, Arrays.asList(peers));
    }

    /**
     * Upgrades chaincode on an existing channel in two stages: an upgrade proposal to the
     * channel's peers, then, only if every response succeeded, an ordered transaction. Every
     * outcome, including errors, comes back as a future of ChaincodeOperationResult rather than as
     * an exception.
     */
    @Override
    public CompletableFuture<ChaincodeOperationResult> upgradeChaincode(
            HFClient client,
            String channelName,
            String chaincodeName,
            String chaincodePath,
            String chaincodeVersion,
            String functionName,
            String args,
            File endpolicy,
            @Nullable File collectionsConfigFile) {

        final Channel channel = client.getChannel(channelName);

        // A missing channel is reported as an already-completed failure result.
        if (channel == null) {
            return CompletableFuture.completedFuture(new ChaincodeOperationResult(String.format("Channel %s not found.", channelName)));
        }

        try {

            Collection<ProposalResponse> responses;
            Collection<ProposalResponse> successful = new LinkedList<>();
            Collection<ProposalResponse> failed = new LinkedList<>();

            ChaincodeID.Builder chaincodeIDBuilder = ChaincodeID.newBuilder()
                    .setName(chaincodeName)
                    .setVersion(chaincodeVersion);
            chaincodeIDBuilder.setPath(chaincodePath);
            ChaincodeID chaincodeID = chaincodeIDBuilder.build();
            ////////////////////////////
            //// Install Proposal Request
            //

            out("Creating install proposal");


            UpgradeProposalRequest upgradeProposalRequest = client.newUpgradeProposalRequest();

            // Converts seconds to milliseconds: the default 120 becomes 120000.
            upgradeProposalRequest.setProposalWaitTime(UPGRADE_PROPOSAL_WAIT_TIME * 1000);
            upgradeProposalRequest.setChaincodeID(chaincodeID);
            upgradeProposalRequest.setChaincodeVersion(chaincodeVersion);
            upgradeProposalRequest.setChaincodeLanguage(TransactionRequest.Type.GO_LANG);
            upgradeProposalRequest.setFcn(functionName);
            // All arguments arrive as one string and are sent as a single-element array; any
            // splitting is left to the chaincode.
            upgradeProposalRequest.setArgs(new String[]{args});

            // Both the endorsement policy and the collection config are optional for an upgrade.
            // When a file is absent, the request carries no such setting.
            if (endpolicy != null) {
                ChaincodeEndorsementPolicy chaincodeEndorsementPolicy = new ChaincodeEndorsementPolicy();
                chaincodeEndorsementPolicy.fromYamlFile(endpolicy);
                upgradeProposalRequest.setChaincodeEndorsementPolicy(chaincodeEndorsementPolicy);
            }

            if (collectionsConfigFile != null) {
                ChaincodeCollectionConfiguration collectionConfiguration = ChaincodeCollectionConfiguration.fromYamlFile(collectionsConfigFile);
                upgradeProposalRequest.setChaincodeCollectionConfiguration(collectionConfiguration);
            }

            out("Sending update proposal");
            // Sent to the channel's own peers, not to a subset chosen by the caller.
            responses = channel.sendUpgradeProposal(upgradeProposalRequest);

            for (ProposalResponse response : responses) {
                if (response.getStatus() == ProposalResponse.Status.SUCCESS) {
                    out(String.format("Successful install proposal response Txid: %s from peer %s", response.getTransactionID(), response.getPeer().getName()));
                    successful.add(response);
                } else {
                    failed.add(response);
                }
            }

            out(String.format("Received %d install proposal responses. Successful+verified: %d . Failed: %d",
                    responses.size(), successful.size(), failed.size()));

            // Any failed response stops the upgrade before ordering. The message reuses the
            // install wording and counts the successes.
            if (failed.size() > 0) {
                ProposalResponse first = failed.iterator().next();
                fail("Not enough endorsers for install :" + successful.size() + ".  " + first.getMessage());
                return CompletableFuture.completedFuture(
                        new ChaincodeOperationResult("Not enough endorsers for install :" + successful.size() + ".  " + first.getMessage())
                );
            }

            // If the channel has event-source peers, the transaction future waits for events from
            // them; otherwise an empty NOfEvents is passed.
            Channel.NOfEvents nOfEvents = Channel.NOfEvents.createNofEvents();
            if (!channel.getPeers(EnumSet.of(Peer.PeerRole.EVENT_SOURCE)).isEmpty()) {
                nOfEvents.addPeers(channel.getPeers(EnumSet.of(Peer.PeerRole.EVENT_SOURCE)));
            }
            // Only the successful responses are submitted, to the channel's orderers in their
            // listed order because shuffling is off. On completion the result holds the
            // transaction ID and a message listing all channel peers; an asynchronous failure
            // becomes a result holding the exception message.
            return channel.sendTransaction(
                    successful,
                    Channel.TransactionOptions.createTransactionOptions()
                            .userContext(client.getUserContext())
                            .shuffleOrders(false)
                            .orderers(channel.getOrderers())
                            .nOfEvents(nOfEvents)
            ).thenApply(
                    we -> new ChaincodeOperationResult(
                            we.getTransactionID(),
                            ByteString.copyFromUtf8(String.format("Chaincode %s successfully install on peers %s", chaincodeName, channel.getPeers().stream().map(Peer::getName).collect(Collectors.toList())))
                    )
            ).exceptionally(
                    throwable -> new ChaincodeOperationResult(throwable.getMessage())
            );


        } catch (Exception e) {

            // Synchronous failures, such as policy parse errors or proposal exceptions, also
            // become a completed result, with a "something went wrong" prefix.
            return CompletableFuture.completedFuture(
                    new ChaincodeOperationResult("something went wrong: " + e.getMessage())
            );
        }

    }

    /**
     * Sends an instantiation proposal to the channel's peers, requires every response to be both
     * verified and SUCCESS, then blocks until the ordered transaction completes. Proposal failures
     * are thrown as ProposalException, while failures of the transaction future come back as a
     * result message.
     */
    @Override
    public ChaincodeOperationResult instantinateChaincode(
            HFClient client,
            String channelName,
            String chaincodeName,
            String chaincodeVersion,
            String functionName,
            String args,
            File endpolicy,
            File collectionsConfigFile) throws InvalidArgumentException, ProposalException, IOException,
            ChaincodeEndorsementPolicyParseException,
            ChaincodeCollectionConfigurationException {
        final Channel channel = client.getChannel(channelName);

        if (channel == null) {
            throw new InvalidArgumentException(String.format("Channel %s not found.", channelName));
        }

        ChaincodeID.Builder chaincodeIDBuilder = ChaincodeID.newBuilder()
                .setName(chaincodeName)
                .setVersion(chaincodeVersion);
        // No path is set on the ID; only the name and version identify the chaincode.
        ChaincodeID chaincodeID = chaincodeIDBuilder.build();

        InstantiateProposalRequest instantiateProposalRequest = client.newInstantiationProposalRequest();
        instantiateProposalRequest.setProposalWaitTime(INSTANTIATE_PROPOSAL_WAIT_TIME * 1000);
        instantiateProposalRequest.setChaincodeID(chaincodeID);
        instantiateProposalRequest.setChaincodeLanguage(TransactionRequest.Type.GO_LANG);
        instantiateProposalRequest.setFcn(functionName);
        instantiateProposalRequest.setArgs(new String[]{args});

        // The endorsement policy file is always parsed here, unlike in upgrade, so a policy must
        // be supplied.
        ChaincodeEndorsementPolicy chaincodeEndorsementPolicy = new ChaincodeEndorsementPolicy();
        chaincodeEndorsementPolicy.fromYamlFile(endpolicy);
        instantiateProposalRequest.setChaincodeEndorsementPolicy(chaincodeEndorsementPolicy);

        if (collectionsConfigFile != null) {
            ChaincodeCollectionConfiguration collectionConfiguration = ChaincodeCollectionConfiguration.fromYamlFile(collectionsConfigFile);
            instantiateProposalRequest.setChaincodeCollectionConfiguration(collectionConfiguration);
        }

        Collection<ProposalResponse> responses;
        Collection<ProposalResponse> successful = new LinkedList<>();
        Collection<ProposalResponse> failed = new LinkedList<>();
        responses = channel.sendInstantiationProposal(instantiateProposalRequest);
        for (ProposalResponse response : responses) {
            // Stricter than install: a response must also pass signature verification to count as
            // successful.
            if (response.isVerified() && response.getStatus() == ProposalResponse.Status.SUCCESS) {
                successful.add(response);
                out(String.format("Succesful instantiate proposal response Txid: %s from peer %s", response.getTransactionID(), response.getPeer().getName()));
            } else {
                failed.add(response);
            }
        }

        out(String.format("Received %d instantiate proposal responses. Successful+verified: %d . Failed: %d", responses.size(), successful.size(), failed.size()));
        // The first failed response's message becomes the ProposalException. For example, one peer
        // rejecting out of three stops the whole instantiation before ordering.
        if (failed.size() > 0) {
            Iterator<ProposalResponse> iterator = failed.iterator();
            if (iterator.hasNext()) {
                ProposalResponse fail = iterator.next();
                out("Not enough endorsers for instantiate :" + successful.size() + "endorser failed with " + fail.getMessage() + ", on peer" + fail.getPeer());
                throw new ProposalException((fail).getMessage());
            }
            ProposalResponse first = failed.iterator().next();
            fail("Not enough endorsers for instantiate :" + successful.size() + "endorser failed with " + first.getMessage() + ". Was verified:" + first.isVerified());
        }

        Channel.NOfEvents nOfEvents = Channel.NOfEvents.createNofEvents();
        if (!channel.getPeers(EnumSet.of(Peer.PeerRole.EVENT_SOURCE)).isEmpty()) {
            nOfEvents.addPeers(channel.getPeers(EnumSet.of(Peer.PeerRole.EVENT_SOURCE)));
        }

        // get() blocks until the ordered transaction completes. An interruption or an execution
        // failure returns a result carrying the exception message instead of throwing.
        try {
            final BlockEvent.TransactionEvent transactionEvent = channel.sendTransaction(
                    successful,
                    Channel.TransactionOptions.createTransactionOptions()
                            .userContext(client.getUserContext())
                            .shuffleOrders(false)
                            .orderers(channel.getOrderers())
                            .nOfEvents(nOfEvents)).get();
            final String txId = transactionEvent.getTransactionID();
            // The payload is empty, so only the transaction ID carries information on success.
            return new ChaincodeOperationResult(txId, ByteString.copyFromUtf8(""));
        } catch (InterruptedException | ExecutionException e) {
            return new ChaincodeOperationResult(e.getMessage());
        }
    }

    /**
     * Endorses a transaction on one named peer of the channel, submits it for ordering, and
     * completes the future when the transaction event arrives. The result holds the transaction ID
     * and the endorsing peer's chaincode payload, or an error message. Setup and endorsement
     * failures are logged and returned as already-completed futures.
     */
    @Override
    public CompletableFuture<ChaincodeOperationResult> invokeChaincodeAsync(
            @NotNull HFClient client,
            @NotNull String channelName,
            @NotNull String chaincodeName,
            @NotNull String peerName,
            @NotNull String fcn,
            @NotNull String[] args) {
        try {
            Channel channel = client.getChannel(channelName);
            if (channel == null) {
                throw new InvalidArgumentException(String.format("Channel %s not found.", channelName));
            }

            // Version and path are left unset; only the name identifies the chaincode.
            ChaincodeID chaincodeID = ChaincodeID.newBuilder().setName(chaincodeName).build();

            TransactionProposalRequest transactionProposalRequest = client.newTransactionProposalRequest();
            transactionProposalRequest.setProposalWaitTime(INVOKE_PROPOSAL_WAIT_TIME * 1000);
            transactionProposalRequest.setChaincodeID(chaincodeID);
            transactionProposalRequest.setChaincodeLanguage(TransactionRequest.Type.GO_LANG);
            transactionProposalRequest.setFcn(fcn);
            transactionProposalRequest.setArgs(args);
            // The peer must already be attached to this channel, for example by joinChannel.
            // Otherwise InvalidArgumentException is thrown and becomes a failed result.
            Peer peer = findPeerOnChannel(peerName, channel);
            log.debug("Found peer: " + peer);

            Collection<ProposalResponse> proposalResponses = channel.sendTransactionProposal(transactionProposalRequest, Collections.singletonList(peer));
            log.debug(String.format("Received %d transaction proposal responses.", proposalResponses.size()));

            // Only status is checked here, not verification. The first failure's chaincode
            // response message becomes the error, with fallback texts when the nested response
            // objects are absent.
            List<ProposalResponse> failed = proposalResponses.stream()
                    .filter(proposalResponse ->
                            proposalResponse.getStatus() != ProposalResponse.Status.SUCCESS)
                    .collect(Collectors.toList());
            if (failed.size() > 0) {
                log.error(String.format("%d proposal(s) were failed.", failed.size()));
                String errorMessage;
                if (failed.get(0).getProposalResponse() != null) {
                    if (failed.get(0).getProposalResponse().getResponse() != null) {
                        errorMessage = failed.get(0).getProposalResponse().getResponse().getMessage();
                    } else {
                        errorMessage = "Response is NULL.";
                    }
                } else {
                    errorMessage = "Proposal response is NULL.";
                }
                throw new ChaincodeException(errorMessage);
            }

            // Waits on event-source peers and also on any event hubs the channel has.
            Channel.NOfEvents nOfEvents = Channel.NOfEvents.createNofEvents();
            if (!channel.getPeers(EnumSet.of(Peer.PeerRole.EVENT_SOURCE)).isEmpty()) {
                nOfEvents.addPeers(channel.getPeers(EnumSet.of(Peer.PeerRole.EVENT_SOURCE)));
            }
            if (!channel.getEventHubs().isEmpty()) {
                nOfEvents.addEventHubs(channel.getEventHubs());
            }

            // Taken from the first, and only, endorsement response so the completion stage can
            // return it together with the transaction ID.
            byte[] resp = proposalResponses.iterator().next().getChaincodeActionResponsePayload();

            return channel.sendTransaction(
                    proposalResponses,
                    Channel.TransactionOptions.createTransactionOptions()
                            .userContext(client.getUserContext())
                            .shuffleOrders(false)
                            .orderers(channel.getOrderers())
                            .nOfEvents(nOfEvents)
            ).thenApply(transactionEvent -> {
                // A transaction that was endorsed can still fail validation. When isValid is
                // false, the result is "Invalid transaction" with no ID.
                if (transactionEvent.isValid()) {
                    return new ChaincodeOperationResult(transactionEvent.getTransactionID(), ByteString.copyFrom(resp));
                } else {
                    return new ChaincodeOperationResult("Invalid transaction");
                }
            });
        } catch (InvalidArgumentException | ProposalException e) {
            // The full context goes to the log; the caller sees only the short exception message.
            log.error(makeChaincodeOperationErrorMessage(e, client, channelName, chaincodeName, peerName, fcn, args));
            return CompletableFuture.completedFuture(new ChaincodeOperationResult(e.getMessage()));
        } catch (ChaincodeException e) {
            log.error(makeChaincodeOperationErrorMessage(e, client, channelName, chaincodeName, peerName, fcn, args));
            // For chaincode errors, the caller receives the common error text from the exception's
            // parsed error message.
            return CompletableFuture.completedFuture(new ChaincodeOperationResult(e.getErrorMessage().getCommonError()));
        }
    }

    /**
     * Runs a read-only query on one named peer inside supplyAsync, so it uses the common ForkJoin
     * pool; nothing is sent to orderers. Results and errors both arrive as
     * ChaincodeOperationResult, and the error form carries the full formatted context, including
     * the stack trace.
     */
    @Override
    public CompletableFuture<ChaincodeOperationResult> queryChaincodeAsync(
            @NotNull HFClient client,
            @NotNull String channelName,
            @NotNull String chaincodeName,
            @NotNull String peerName,
            @NotNull String fcn,
            @NotNull String[] args) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                Channel channel = client.getChannel(channelName);
                if (channel == null) {
                    throw new InvalidArgumentException(String.format("Channel %s not found.", channelName));
                }

                ChaincodeID chaincodeID = ChaincodeID.newBuilder().setName(chaincodeName).build();

                /**
                 * The QueryByChaincodeRequest enables an application to make a query to
                 * the ledger and receive results that are not governed by endorse policy.
                 * Peers receiving the QueryByChaincodeRequest should be ones in the application's
                 * organization, but this is not strictly required.
                 * Service Level Agreements (SLAs) may or may not allow cross-organization
                 * queries or even if that is supported by network policy.
                 */

                QueryByChaincodeRequest queryByChaincodeRequest = client.newQueryProposalRequest();
                // The query wait defaults to 1800 s, which becomes 1,800,000 ms.
                queryByChaincodeRequest.setProposalWaitTime(QUERY_PROPOSAL_WAIT_TIME * 1000);
                queryByChaincodeRequest.setArgs(args);
                queryByChaincodeRequest.setFcn(fcn);
                queryByChaincodeRequest.setChaincodeID(chaincodeID);
                Peer peer = findPeerOnChannel(peerName, channel);
                log.debug("Found peer: " + peer);

                Collection<ProposalResponse> proposalResponses = channel.queryByChaincode(queryByChaincodeRequest, Collections.singletonList(peer));
                log.debug(String.format("Received %d transaction proposal responses.", proposalResponses.size()));

                // Unlike invoke, a query response must also be verified to count as successful.
                List<ProposalResponse> failed = proposalResponses.stream()
                        .filter(
                                proposalResponse ->
                                        !(proposalResponse.isVerified())
                                                || proposalResponse.getStatus() != ProposalResponse.Status.SUCCESS
                        )
                        .collect(Collectors.toList());
                if (failed.size() > 0) {
                    log.error(String.format("%d proposal(s) were failed.", failed.size()));
                    String errorMessage = failed.get(0).getProposalResponse().getResponse().getMessage();
                    throw new ChaincodeException(errorMessage);
                }

                // With a single target peer, this is that peer's response. Its payload is the
                // query result returned to the caller.
                ProposalResponse response = proposalResponses.iterator().next();

                return new ChaincodeOperationResult(
                        response.getTransactionID(),
                        response.getProposalResponse().getResponse().getPayload()
                );
            } catch (InvalidArgumentException | ProposalException | ChaincodeException e) {
                // Unlike invoke, the formatted context, including the stack trace, is returned to
                // the caller instead of being logged.
                return new ChaincodeOperationResult(
                        makeChaincodeOperationErrorMessage(e, client, channelName, chaincodeName, peerName, fcn, args)
                );
            }
        });
    }

    /**
     * Convenience overload that uses the default client and makes the client organization's anchor
     * peer the only endorser. That peer must already be on the channel.
     */
    @Override
    public CompletableFuture<ChaincodeOperationResult> invokeChaincodeAsync(
            String channelName,
            String chaincodeName,
            String fcn,
            String... args
    ) {
        return invokeChaincodeAsync(clientManager.getClient(), channelName, chaincodeName, networkConfigManager.getClientConfig().getClientOrganization().getAnchorPeerName(), fcn, args);
    }

    /**
     * Convenience overload that queries through the default client and the client organization's
     * anchor peer, which must already be on the channel.
     */
    @Override
    public CompletableFuture<ChaincodeOperationResult> queryChaincodeAsync(
            String channelName,
            String chaincodeName,
            String fcn,
            String... args
    ) {
        return queryChaincodeAsync(clientManager.getClient(), channelName, chaincodeName, networkConfigManager.getClientConfig().getClientOrganization().getAnchorPeerName(), fcn, args);
    }

    /*
     ** utilites
     */
    private void out(String format, Object... args) {
        log.debug(String.format(format, args));
    }

    private void fail(String format, Object... args) {
        // Logs at error level and nothing more. It does not throw, so each caller returns or
        // throws on its own afterwards.
        log.error(String.format(format, args));
    }

    /**
     * Resolves each name to the channel's Peer objects and fails on the first name with no match.
     * A name that matches several channel peers adds each of them.
     */
    private List<Peer> findPeersOnChannel(Collection<String> peerNames, Channel channel) throws InvalidArgumentException {
        List<Peer> peers = new ArrayList<>();
        for (String peerName : peerNames) {
            boolean found = false;
            for (Peer channelPeer : channel.getPeers()) {
                if (channelPeer.getName().equals(peerName)) {
                    peers.add(channelPeer);
                    found = true;
                }
            }
            if (!found) {
                throw new InvalidArgumentException(String.format("Peer %s not found in channel %s", peerName, channel.getName()));
            }
        }
        return peers;
    }

    /**
     * Linear search by exact name over the channel's peers; the first match is returned.
     */
    private Peer findPeerOnChannel(String peerName, Channel channel) throws InvalidArgumentException {
        for (Peer channelPeer : channel.getPeers()) {
            if (channelPeer.getName().equals(peerName)) {
                return channelPeer;
            }
        }
        throw new InvalidArgumentException(String.format("Peer %s not found in channel %s", peerName, channel.getName()));
    }

    /**
     * Builds a multi-line report. Arguments appear one per line because they are joined with the
     * same prefix the template uses: args {a, b} render as "- a" and "- b" lines. The client must
     * have a user context, because its name is read.
     */
    private static String makeChaincodeOperationErrorMessage(Throwable throwable, HFClient client, String channelName, String chaincodeName, String peer, String fcn, String[] args) {
        return String.format(
                "Chaincode operation error:" +
                        "\n\tclient:     %s" +
                        "\n\tchannel:    %s" +
                        "\n\tchaincode:  %s" +
                        "\n\tpeer:       %s" +
                        "\n\tfunction:   %s" +
                        "\n\targuments:" +
                        "\n\t\t- %s" +
                        "\n\tmessage:    %s" +
                        "\n\tstacktrace:" +
                        "\n%s\n",
                client.getUserContext().getName(),
                channelName,
                chaincodeName,
                peer,
                fcn,
                String.join("\n\t\t- ", (CharSequence[]) args),
                throwable.getMessage(),
                ExceptionUtils.getStackTrace(throwable)
        );
    }

    /**
     * Prefers the structured commonError and stack trace. If reading them throws, it falls back to
     * the exception's plain message.
     */
    private static String makeChaincodeErrorMessage(ChaincodeException ce) {
        try {
            return String.format("Chaincode error:\n\tcommonError: %s\n\tstackTrace:\n%s\n",
                    ce.getErrorMessage().getCommonError(),
                    ce.getErrorMessage().getStackTrace());
        } catch (Exception e) {
            return String.format("Chaincode error: %s", ce.getMessage());
        }
    }

    /**
     * Optional injection. If there are no ChannelBlockListener beans, Spring does not call this
     * setter and the field stays null; otherwise a copy of the list is kept.
     */
    @Autowired(required = false)
    public void setBlockListeners(List<ChannelBlockListener> blockListeners) {
        this.blockListeners = new ArrayList<>();
        if (blockListeners != null) {
            this.blockListeners.addAll(blockListeners);
        }
    }

    /**
     * Works the same way for chaincode event listeners: the field stays null when there are no
     * such beans, and otherwise holds a copy.
     */
    @Autowired(required = false)
    public void setChaincodeListeners(List<ChannelChaincodeEventListener> chaincodeListeners) {
        this.chaincodeListeners = new ArrayList<>();
        if (chaincodeListeners != null) {
            this.chaincodeListeners.addAll(chaincodeListeners);
        }
    }
}

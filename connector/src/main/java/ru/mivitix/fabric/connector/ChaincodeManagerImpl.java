/*
 * Wraps a Hyperledger Fabric SDK client to install, instantiate, upgrade, invoke and query Go
 * chaincode, returning each outcome as a ChaincodeOperationResult inside a CompletableFuture and
 * mostly reporting failures as error-carrying results rather than thrown exceptions. Each
 * operation checks its string arguments, builds a ChaincodeID and the matching proposal request
 * with a wait time from configuration, sends it to peers and splits the responses into successful
 * and failed. Install and query do all of this inside supplyAsync. Instantiate, upgrade and invoke
 * send their proposals on the caller's thread, and only the ordering step,
 * channel.sendTransaction, completes later. All operations share one HFClient and its user
 * context, and invoke and query target the single peer whose name PeerManager gives as the anchor
 * peer. Install, instantiate and upgrade log failures under a random UUID that is repeated in the
 * returned text; invoke and query log a multi-line report of the call instead.
 */
package ru.mivitix.fabric.connector;

import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.sdk.ChaincodeCollectionConfiguration;
import org.hyperledger.fabric.sdk.ChaincodeEndorsementPolicy;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.ChaincodeResponse;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.InstallProposalRequest;
import org.hyperledger.fabric.sdk.InstantiateProposalRequest;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.QueryByChaincodeRequest;
import org.hyperledger.fabric.sdk.TransactionProposalRequest;
import org.hyperledger.fabric.sdk.TransactionRequest;
import org.hyperledger.fabric.sdk.UpgradeProposalRequest;
import org.hyperledger.fabric.sdk.exception.ChaincodeCollectionConfigurationException;
import org.hyperledger.fabric.sdk.exception.ChaincodeEndorsementPolicyParseException;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ChaincodeManagerImpl implements ChaincodeManager {

    private static final Log log = LogFactory.getLog(ChaincodeManagerImpl.class);

    /**
     * Wait times are configured in seconds and multiplied by 1000 before being passed to
     * setProposalWaitTime, so the default 120 becomes 120000 ms. The fields are non-final because
     * Spring writes them after the object is built.
     */
    @Value("${ru.mivitix.fabric.connector.proposal-wait-time.install:120}")
    private long INSTALL_PROPOSAL_WAIT_TIME;

    @Value("${ru.mivitix.fabric.connector.proposal-wait-time.instantiate:120}")
    private long INSTANTIATE_PROPOSAL_WAIT_TIME;

    @Value("${ru.mivitix.fabric.connector.proposal-wait-time.upgrade:120}")
    private long UPGRADE_PROPOSAL_WAIT_TIME;

    /**
     * Invoke and query default to 1800 seconds, which becomes 1800000 ms per proposal after
     * conversion.
     */
    @Value("${ru.mivitix.fabric.connector.proposal-wait-time.invoke:1800}")
    private long INVOKE_PROPOSAL_WAIT_TIME;

    @Value("${ru.mivitix.fabric.connector.proposal-wait-time.query:1800}")
    private long QUERY_PROPOSAL_WAIT_TIME;

    /**
     * Taken once from HFClientManager at construction; every operation uses this same client, its
     * channels and its user context, whose name also appears in the invoke and query error
     * reports.
     */
    private final HFClient hfClient;

    /**
     * Supplies the peer set used by install and the anchor peer name that invoke and query look up
     * on the channel.
     */
    private final PeerManager peerManager;

    @Autowired
    public ChaincodeManagerImpl(HFClientManager clientManager, PeerManager peerManager) {
        this.hfClient = clientManager.getClient();
        this.peerManager = peerManager;
    }

    /**
     * Installs chaincode on every peer PeerManager returns, taking the code from the tar.gz stream
     * or, when the stream is null, from the directory named by the GOPATH environment variable.
     * Everything runs inside supplyAsync on the common pool, and any Exception, including a failed
     * argument check, becomes an error result instead of a failed future.
     */
    @Override
    public CompletableFuture<ChaincodeOperationResult> installChaincode(String chaincodeName,
                                                                        String chaincodePath,
                                                                        String chaincodeVersion,
                                                                        InputStream chaincodeTarGz) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // GOPATH is read on every call, so an install without a stream needs GOPATH set in
                // this process's environment. This check comes first, so a missing source is
                // reported even when the name, path or version is also invalid.
                String gopath = System.getenv("GOPATH");
                if (chaincodeTarGz == null && (gopath == null || gopath.isEmpty()))
                    throw new IllegalArgumentException("Either InputStream or GOPATH must be not null.");
                if (chaincodeName == null || chaincodeName.isEmpty())
                    throw new IllegalArgumentException("Сhaincode name cannot be null or empty.");
                if (chaincodePath == null || chaincodePath.isEmpty())
                    throw new IllegalArgumentException("Сhaincode path cannot be null or empty.");
                if (chaincodeVersion == null || chaincodeVersion.isEmpty())
                    throw new IllegalArgumentException("Сhaincode version cannot be null or empty.");
                // Only chooses the log text; the same null test picks the actual source further
                // down.
                if (chaincodeTarGz == null)
                    log.info(String.format(
                            "Installing chaincode %s (version %s) from GOPATH. " +
                                    "Current GOPATH is %s and provided chaincode path is %s, so chaincode will be taken from %s.",
                            chaincodeName, chaincodeVersion, gopath, chaincodePath, gopath + "/" + chaincodePath
                    ));
                else
                    log.info(String.format("Installing chaincode %s (version %s) from TAR.GZ.", chaincodeName, chaincodeVersion));

                // TODO: сейчас чейнкоды устанавливаются только на дефолтные пиры
                // нужно научиться устанавливать на конкретные пиры
                Set<Peer> peers = peerManager.getAllPeers();
                // Rejected up front so the caller gets a clear message; like every other exception
                // here, it ends in the catch below.
                if (peers.isEmpty()) throw new IllegalStateException("No peers found in network config.");
                log.debug(String.format("Install proposals will be sent to %s.", peers));

                log.debug("Building ChaincodeID...");
                // Install is the only operation that puts name, version and path into the
                // ChaincodeID; invoke and query identify the chaincode by name alone.
                ChaincodeID chaincodeID = ChaincodeID.newBuilder().setName(chaincodeName)
                        .setVersion(chaincodeVersion)
                        .setPath(chaincodePath).build();

                log.debug("Making InstallProposalRequest...");
                InstallProposalRequest installProposalRequest = hfClient.newInstallProposalRequest();
                // Seconds times 1000; for example, the default 120 gives 120000.
                installProposalRequest.setProposalWaitTime(INSTALL_PROPOSAL_WAIT_TIME * 1000);
                installProposalRequest.setChaincodeID(chaincodeID);
                installProposalRequest.setChaincodeVersion(chaincodeVersion);
                // The language is fixed to Go in every operation, and no parameter selects
                // another.
                installProposalRequest.setChaincodeLanguage(TransactionRequest.Type.GO_LANG);

                // Exactly one source is set: the GOPATH directory when no stream was given,
                // otherwise the stream. The stream is handed to the SDK and is not closed here, so
                // the caller still owns it.
                if (chaincodeTarGz == null)
                    installProposalRequest.setChaincodeSourceLocation(new File(gopath));
                else
                    installProposalRequest.setChaincodeInputStream(chaincodeTarGz);

                log.debug("Sending install proposals...");
                // Proposals go through the client straight to the peer set rather than through a
                // channel, since install takes no channel name.
                Collection<ProposalResponse> responses = hfClient.sendInstallProposal(installProposalRequest, peers);

                Collection<ProposalResponse> successful = new LinkedList<>();
                Collection<ProposalResponse> failed = new LinkedList<>();
                // A response counts as successful when its status is SUCCESS. Each response is
                // logged with its transaction ID and peer name.
                for (ProposalResponse response : responses) {
                    if (response.getStatus() == ChaincodeResponse.Status.SUCCESS) {
                        log.debug(String.format("Successful install proposal response Txid: %s from peer %s", response.getTransactionID(), response.getPeer().getName()));
                        successful.add(response);
                    } else {
                        log.debug(String.format("Failed install proposal response Txid: %s from peer %s", response.getTransactionID(), response.getPeer().getName()));
                        failed.add(response);
                    }
                }

                log.debug(String.format("Received %d install proposal responses. Successful+verified: %d . Failed: %d", responses.size(), successful.size(), failed.size()));
                // Install is all-or-nothing: one failed peer turns the whole call into an error.
                // For example, three peers with one failure yield "Not enough endorsers for
                // install: 2/3" followed by the message of the first failed response.
                if (failed.size() > 0)
                    return new ChaincodeOperationResult(
                            String.format("Not enough endorsers for install: %d/%d. Message: %s",
                                    successful.size(), responses.size(), failed.iterator().next().getMessage()
                            )
                    );

                log.info(String.format("Chaincode %s (version %s) successfully installed.", chaincodeName, chaincodeVersion));
                // On success, the first response's transaction ID stands for the whole install.
                // The payload is UTF-8 text naming the chaincode and the peer set, not any
                // chaincode output.
                return new ChaincodeOperationResult(responses.iterator().next().getTransactionID(),
                        ByteString.copyFromUtf8(String.format(
                                "Chaincode %s successfully installed on peers %s", chaincodeName, peers
                        )));
            } catch (Exception e) {
                // The random UUID is logged with the full exception and repeated in the returned
                // text. This ties a caller-visible error to its stack trace without putting the
                // trace in the result.
                UUID errorId = UUID.randomUUID();
                log.error(errorId.toString(), e);
                return new ChaincodeOperationResult(String.format(
                        "Exception occured during chaincode installation. " +
                                "Exception message:\n%s\nSee logs for details (error ID: %s).",
                        e.getMessage(), errorId.toString()
                ));
            }
        });
    }

    /**
     * Instantiates installed chaincode on a channel. It endorses the instantiate proposal on the
     * channel's peers and, only if every response is verified and successful, sends the
     * endorsements to the orderers. Validation, policy parsing and the proposal round run
     * synchronously; on any failure up to that point, the returned future is already complete, and
     * otherwise it completes when sendTransaction does.
     */
    @Override
    public CompletableFuture<ChaincodeOperationResult> instantiateChaincode(String channelName,
                                                                            String chaincodeName,
                                                                            String chaincodeVersion,
                                                                            File endorsementPolicyFile,
                                                                            @Nullable File collectionsConfigFile,
                                                                            String functionName,
                                                                            String... args) {
        try {
            if (channelName == null || channelName.isEmpty())
                throw new IllegalArgumentException("Channel name cannot be null or empty.");
            if (chaincodeName == null || chaincodeName.isEmpty())
                throw new IllegalArgumentException("Сhaincode name cannot be null or empty.");
            if (chaincodeVersion == null || chaincodeVersion.isEmpty())
                throw new IllegalArgumentException("Сhaincode version cannot be null or empty.");
            if (endorsementPolicyFile == null)
                throw new IllegalArgumentException("Endpolicy cannot be null.");

            // The channel is looked up by name on the shared client, and the null test turns an
            // unknown name into a readable argument error.
            Channel channel = hfClient.getChannel(channelName);
            if (channel == null)
                throw new IllegalArgumentException(String.format("Channel %s not found.", channelName));
            // Both the read error and the parse error from the YAML policy are rewrapped as
            // IllegalArgumentException with the cause kept. The outer catch then reports them like
            // any other argument error, and the log still holds the original stack trace.
            ChaincodeEndorsementPolicy chaincodeEndorsementPolicy = new ChaincodeEndorsementPolicy();
            try {
                chaincodeEndorsementPolicy.fromYamlFile(endorsementPolicyFile);
            } catch (IOException | ChaincodeEndorsementPolicyParseException e) {
                throw new IllegalArgumentException("Invalid endorsement policy file", e);
            }

            // The collections file is optional. Null skips private-data configuration entirely,
            // while a file that cannot be read or parsed fails the call.
            ChaincodeCollectionConfiguration collectionConfiguration = null;
            if (collectionsConfigFile != null)
                try {
                    collectionConfiguration = ChaincodeCollectionConfiguration.fromYamlFile(collectionsConfigFile);
                } catch (InvalidArgumentException | IOException | ChaincodeCollectionConfigurationException e) {
                    throw new IllegalArgumentException("Invalid collection configuration file", e);
                }

            log.info(String.format("Instantiating chaincode %s (version: %s) on channel %s.",
                    chaincodeName, chaincodeVersion, channelName));

            log.debug("Building ChaincodeID...");
            // No path is set here; instantiate identifies the chaincode by name and version only.
            ChaincodeID chaincodeID = ChaincodeID.newBuilder().setName(chaincodeName)
                    .setVersion(chaincodeVersion).build();

            log.debug("Creating InstantiateProposalRequest...");
            InstantiateProposalRequest instantiateProposalRequest = hfClient.newInstantiationProposalRequest();
            // Default 120 s becomes 120000 ms.
            instantiateProposalRequest.setProposalWaitTime(INSTANTIATE_PROPOSAL_WAIT_TIME * 1000);
            instantiateProposalRequest.setChaincodeID(chaincodeID);
            instantiateProposalRequest.setChaincodeLanguage(TransactionRequest.Type.GO_LANG);
            instantiateProposalRequest.setFcn(functionName);
            instantiateProposalRequest.setArgs(args);
            // The parsed policy is always attached, while the collection configuration is set only
            // when a file was given, so the request carries none otherwise.
            instantiateProposalRequest.setChaincodeEndorsementPolicy(chaincodeEndorsementPolicy);
            if (collectionConfiguration != null)
                instantiateProposalRequest.setChaincodeCollectionConfiguration(collectionConfiguration);

            log.debug("Sending instantiate proposals...");
            // Sent through the channel, so the proposal goes to the channel's own peers rather
            // than the PeerManager set that install uses.
            Collection<ProposalResponse> responses = channel.sendInstantiationProposal(instantiateProposalRequest);

            Collection<ProposalResponse> successful = new LinkedList<>();
            Collection<ProposalResponse> failed = new LinkedList<>();
            for (ProposalResponse response : responses) {
                // A response must be verified (its endorsement signature checked by the SDK) and
                // have status SUCCESS to count; anything else goes to failed.
                if (response.isVerified() && response.getStatus() == ChaincodeResponse.Status.SUCCESS) {
                    log.debug(String.format("Succesful instantiate proposal response Txid: %s from peer %s", response.getTransactionID(), response.getPeer().getName()));
                    successful.add(response);
                } else {
                    log.debug(String.format("Failed instantiate proposal response Txid: %s from peer %s", response.getTransactionID(), response.getPeer().getName()));
                    failed.add(response);
                }
            }

            log.debug(String.format("Received %d instantiate proposal responses. Successful+verified: %d . Failed: %d", responses.size(), successful.size(), failed.size()));
            // As with install, one failed response stops the call. Two peers with one failure give
            // "Not enough endorsers for instantiate: 1/2" plus the first failure's message,
            // returned as an already completed future.
            if (failed.size() > 0)
                return CompletableFuture.completedFuture(
                        new ChaincodeOperationResult(
                                String.format("Not enough endorsers for instantiate: %d/%d. Message: %s",
                                        successful.size(), responses.size(), failed.iterator().next().getMessage()
                                )
                        )
                );

            // Collects the channel's event-source peers into the NOfEvents passed with the
            // transaction; when the channel has none, the NOfEvents stays empty. The peer list is
            // fetched twice, once to test it and once to add it.
            Channel.NOfEvents nOfEvents = Channel.NOfEvents.createNofEvents();
            if (!channel.getPeers(EnumSet.of(Peer.PeerRole.EVENT_SOURCE)).isEmpty())
                nOfEvents.addPeers(channel.getPeers(EnumSet.of(Peer.PeerRole.EVENT_SOURCE)));
            // Only the successful endorsements are submitted, under the client's user context. The
            // orderers are taken in the channel's order because shuffling is turned off.
            return channel.sendTransaction(
                    successful, Channel.TransactionOptions.createTransactionOptions()
                            .userContext(hfClient.getUserContext())
                            .shuffleOrders(false)
                            .orderers(channel.getOrderers())
                            .nOfEvents(nOfEvents)
            ).thenApply(transactionEvent ->
                    new ChaincodeOperationResult(transactionEvent.getTransactionID(),
                            ByteString.copyFromUtf8(String.format(
                                    "Chaincode %s successfully instantiated on channel %s", chaincodeName, channelName
                            )))
            ).exceptionally(throwable -> {
                // Failures delivered through the sendTransaction future, or thrown while building
                // the success result, become an error result with a fresh UUID, so this future
                // completes normally.
                UUID errorId = UUID.randomUUID();
                log.error(errorId.toString(), throwable);
                return new ChaincodeOperationResult(String.format(
                        "Exception occured during chaincode instantiate. " +
                                "Exception message:\n%s\nSee logs for details (error ID: %s).",
                        throwable.getMessage(), errorId.toString()
                ));
            });
        } catch (Exception e) {
            // Catches everything thrown before submission, including the argument checks, policy
            // and collection parsing, and SDK exceptions from the proposal round.
            UUID errorId = UUID.randomUUID();
            log.error(errorId.toString(), e);
            return CompletableFuture.completedFuture(new ChaincodeOperationResult(String.format(
                    "Exception occured during chaincode instantiate. " +
                            "Exception message:\n%s\nSee logs for details (error ID: %s).",
                    e.getMessage(), errorId.toString()
            )));
        }
    }

    /**
     * Upgrades chaincode on a channel with the same flow as instantiate, except that the
     * ChaincodeID also carries the path and the request sets the version explicitly. Here a
     * response counts as successful on SUCCESS status alone.
     */
    @Override
    public CompletableFuture<ChaincodeOperationResult> upgradeChaincode(String channelName,
                                                                        String chaincodeName,
                                                                        String chaincodePath,
                                                                        String chaincodeVersion,
                                                                        File endorsementPolicyFile,
                                                                        @Nullable File collectionsConfigFile,
                                                                        String functionName,
                                                                        String... args) {
        try {
            if (channelName == null || channelName.isEmpty())
                throw new IllegalArgumentException("Channel name cannot be null or empty.");
            if (chaincodeName == null || chaincodeName.isEmpty())
                throw new IllegalArgumentException("Сhaincode name cannot be null or empty.");
            // Unlike instantiate, upgrade requires a path, and it goes into the ChaincodeID below.
            if (chaincodePath == null || chaincodePath.isEmpty())
                throw new IllegalArgumentException("Сhaincode path cannot be null or empty.");
            if (chaincodeVersion == null || chaincodeVersion.isEmpty())
                throw new IllegalArgumentException("Сhaincode version cannot be null or empty.");
            if (endorsementPolicyFile == null)
                throw new IllegalArgumentException("Endpolicy cannot be null.");

            Channel channel = hfClient.getChannel(channelName);
            if (channel == null)
                throw new IllegalArgumentException(String.format("Channel %s not found.", channelName));
            ChaincodeEndorsementPolicy chaincodeEndorsementPolicy = new ChaincodeEndorsementPolicy();
            try {
                chaincodeEndorsementPolicy.fromYamlFile(endorsementPolicyFile);
            } catch (IOException | ChaincodeEndorsementPolicyParseException e) {
                throw new IllegalArgumentException("Invalid endorsement policy file", e);
            }

            ChaincodeCollectionConfiguration collectionConfiguration = null;
            if (collectionsConfigFile != null)
                try {
                    collectionConfiguration = ChaincodeCollectionConfiguration.fromYamlFile(collectionsConfigFile);
                } catch (InvalidArgumentException | IOException | ChaincodeCollectionConfigurationException e) {
                    throw new IllegalArgumentException("Invalid collection configuration file", e);
                }

            log.info(String.format("Upgrading chaincode %s (version: %s, path: %s) on channel %s.",
                    chaincodeName, chaincodeVersion, chaincodePath, channelName));

            log.debug("Building ChaincodeID...");
            ChaincodeID chaincodeID = ChaincodeID.newBuilder().setName(chaincodeName)
                    .setVersion(chaincodeVersion)
                    .setPath(chaincodePath).build();

            log.debug("Creating UpgradeProposalRequest...");
            // Uses the upgrade wait time; the default 120 s becomes 120000 ms.
            UpgradeProposalRequest upgradeProposalRequest = hfClient.newUpgradeProposalRequest();
            upgradeProposalRequest.setProposalWaitTime(UPGRADE_PROPOSAL_WAIT_TIME * 1000);
            upgradeProposalRequest.setChaincodeID(chaincodeID);
            upgradeProposalRequest.setChaincodeVersion(chaincodeVersion);
            upgradeProposalRequest.setChaincodeLanguage(TransactionRequest.Type.GO_LANG);
            upgradeProposalRequest.setFcn(functionName);
            upgradeProposalRequest.setArgs(args);
            upgradeProposalRequest.setChaincodeEndorsementPolicy(chaincodeEndorsementPolicy);
            if (collectionConfiguration != null)
                upgradeProposalRequest.setChaincodeCollectionConfiguration(collectionConfiguration);

            log.debug("Sending upgrade proposals...");
            // Sent through the channel, so it reaches the channel's own peers.
            Collection<ProposalResponse> responses = channel.sendUpgradeProposal(upgradeProposalRequest);

            Collection<ProposalResponse> successful = new LinkedList<>();
            Collection<ProposalResponse> failed = new LinkedList<>();
            for (ProposalResponse response : responses) {
                // Status alone decides success here; isVerified() is not consulted in upgrade.
                if (response.getStatus() == ChaincodeResponse.Status.SUCCESS) {
                    log.debug(String.format("Successful upgrade proposal response Txid: %s from peer %s", response.getTransactionID(), response.getPeer().getName()));
                    successful.add(response);
                } else {
                    log.debug(String.format("Failed upgrade proposal response Txid: %s from peer %s", response.getTransactionID(), response.getPeer().getName()));
                    failed.add(response);
                }
            }

            log.debug(String.format("Received %d upgrade proposal responses. Successful+verified: %d . Failed: %d", responses.size(), successful.size(), failed.size()));
            // One failed response stops the call; for example, three peers with one failure report
            // 2/3 and the first failure's message.
            if (failed.size() > 0)
                return CompletableFuture.completedFuture(
                        new ChaincodeOperationResult(
                                String.format("Not enough endorsers for upgrade: %d/%d. Message: %s",
                                        successful.size(), responses.size(), failed.iterator().next().getMessage()
                                )
                        )
                );

            // As in instantiate, only event-source peers are added to NOfEvents; event hubs are
            // added in invoke alone.
            Channel.NOfEvents nOfEvents = Channel.NOfEvents.createNofEvents();
            if (!channel.getPeers(EnumSet.of(Peer.PeerRole.EVENT_SOURCE)).isEmpty())
                nOfEvents.addPeers(channel.getPeers(EnumSet.of(Peer.PeerRole.EVENT_SOURCE)));
            // Only the successful endorsements reach the orderers. On success, the result carries
            // the committed transaction event's ID and a text naming the chaincode and channel.
            return channel.sendTransaction(
                    successful, Channel.TransactionOptions.createTransactionOptions()
                            .userContext(hfClient.getUserContext())
                            .shuffleOrders(false)
                            .orderers(channel.getOrderers())
                            .nOfEvents(nOfEvents)
            ).thenApply(transactionEvent ->
                    new ChaincodeOperationResult(transactionEvent.getTransactionID(),
                            ByteString.copyFromUtf8(String.format(
                                    "Chaincode %s successfully upgraded on channel %s", chaincodeName, channelName
                            )))
            ).exceptionally(throwable -> {
                // Failures after submission become an error result under a fresh UUID, so the
                // returned future completes normally.
                UUID errorId = UUID.randomUUID();
                log.error(errorId.toString(), throwable);
                return new ChaincodeOperationResult(String.format(
                        "Exception occured during chaincode upgrade. " +
                                "Exception message:\n%s\nSee logs for details (error ID: %s).",
                        throwable.getMessage(), errorId.toString()
                ));
            });
        } catch (Exception e) {
            // Failures before submission return an already completed future with the error text.
            UUID errorId = UUID.randomUUID();
            log.error(errorId.toString(), e);
            return CompletableFuture.completedFuture(new ChaincodeOperationResult(String.format(
                    "Exception occured during chaincode upgrade. " +
                            "Exception message:\n%s\nSee logs for details (error ID: %s).",
                    e.getMessage(), errorId.toString()
            )));
        }
    }

    /**
     * Submits a transaction endorsed by one peer, the anchor peer found by name on the channel,
     * and sends that endorsement for ordering if it succeeds. The chaincode's return payload is
     * taken from the endorsement but is handed back only if the committed transaction event is
     * valid.
     */
    @Override
    public CompletableFuture<ChaincodeOperationResult> invokeChaincode(String channelName,
                                                                       String chaincodeName,
                                                                       String functionName,
                                                                       String... args) {
        try {
            if (channelName == null || channelName.isEmpty())
                throw new IllegalArgumentException("Channel name cannot be null or empty.");
            if (chaincodeName == null || chaincodeName.isEmpty())
                throw new IllegalArgumentException("Сhaincode name cannot be null or empty.");
            // Unlike the lifecycle operations, invoke requires a function name.
            if (functionName == null || functionName.isEmpty())
                throw new IllegalArgumentException("Function name cannot be null or empty.");

            Channel channel = hfClient.getChannel(channelName);
            if (channel == null)
                throw new IllegalArgumentException(String.format("Channel %s not found.", channelName));

            // Debug line with the arguments joined by commas; for example, args {"a","b"} appear
            // as [a, b].
            log.debug(String.format("Invoke {channel: %s, chaincode: %s, function: %s, args: [%s]}",
                    channelName, chaincodeName, functionName, String.join(", ", args)
            ));

            // Name only, with no version or path.
            ChaincodeID chaincodeID = ChaincodeID.newBuilder().setName(chaincodeName).build();

            TransactionProposalRequest transactionProposalRequest = hfClient.newTransactionProposalRequest();
            transactionProposalRequest.setProposalWaitTime(INVOKE_PROPOSAL_WAIT_TIME * 1000);
            transactionProposalRequest.setChaincodeID(chaincodeID);
            transactionProposalRequest.setChaincodeLanguage(TransactionRequest.Type.GO_LANG);
            transactionProposalRequest.setFcn(functionName);
            transactionProposalRequest.setArgs(args);

            // If no peer on the channel has the anchor peer's name, findPeerOnChannel throws, and
            // the generic catch below returns that message.
            Peer peer = findPeerOnChannel(peerManager.getAnchorPeerName(), channel);
            log.debug("Found peer: " + peer);
            Collection<ProposalResponse> proposalResponses =
                    channel.sendTransactionProposal(transactionProposalRequest, Collections.singletonList(peer));

            log.debug(String.format("Received %d transaction proposal responses.", proposalResponses.size()));
            // A response fails on any status other than SUCCESS; invoke does not check
            // verification.
            List<ProposalResponse> failed = proposalResponses.stream()
                    .filter(proposalResponse ->
                            proposalResponse.getStatus() != ChaincodeResponse.Status.SUCCESS
                    ).collect(Collectors.toList());
            if (failed.size() > 0) {
                log.debug(String.format("%d proposal(s) were failed.", failed.size()));
                // The nested conditions choose the most specific text from the first failure: the
                // chaincode response message, "Response is NULL." when the inner response is
                // missing, or "Proposal response is NULL." when there is no protobuf response at
                // all.
                throw new ChaincodeException(failed.get(0).getProposalResponse() != null
                        ? failed.get(0).getProposalResponse().getResponse() != null
                        ? failed.get(0).getProposalResponse().getResponse().getMessage()
                        : "Response is NULL."
                        : "Proposal response is NULL.");
            }

            // Unlike instantiate and upgrade, invoke hands both the event-source peers and the
            // channel's event hubs to NOfEvents.
            Channel.NOfEvents nOfEvents = Channel.NOfEvents.createNofEvents();
            if (!channel.getPeers(EnumSet.of(Peer.PeerRole.EVENT_SOURCE)).isEmpty())
                nOfEvents.addPeers(channel.getPeers(EnumSet.of(Peer.PeerRole.EVENT_SOURCE)));
            if (!channel.getEventHubs().isEmpty())
                nOfEvents.addEventHubs(channel.getEventHubs());

            // Read from the first endorsement before submission and captured by the lambda below;
            // with a single target peer, it is the only response.
            byte[] resp = proposalResponses.iterator().next().getChaincodeActionResponsePayload();

            // All proposal responses are submitted, and all are successful at this point because
            // any failure has already thrown.
            return channel.sendTransaction(
                    proposalResponses,
                    Channel.TransactionOptions.createTransactionOptions()
                            .userContext(hfClient.getUserContext())
                            .shuffleOrders(false)
                            .orderers(channel.getOrderers())
                            .nOfEvents(nOfEvents)
            ).thenApply((transactionEvent) -> {
                // An event marked invalid yields the fixed text "Invalid transaction" with no
                // transaction ID, even though an endorsement payload exists. Errors from
                // sendTransaction are not mapped at this stage and reach the caller through the
                // returned future.
                if (transactionEvent.isValid())
                    return new ChaincodeOperationResult(transactionEvent.getTransactionID(), ByteString.copyFrom(resp));
                return new ChaincodeOperationResult("Invalid transaction");
            });
        } catch (ChaincodeException e) {
            // A ChaincodeException from a failed endorsement is logged with the full call context,
            // and only the text from getErrorMessage().getCommonError() goes back to the caller.
            log.error(makeChaincodeOperationErrorMessage(e, hfClient, channelName, chaincodeName, peerManager.getAnchorPeerName(), functionName, args));
            return CompletableFuture.completedFuture(new ChaincodeOperationResult(e.getErrorMessage().getCommonError()));
        } catch (Exception e) {
            // Every other exception, including the argument checks and an unknown channel or peer,
            // returns its raw message in an already completed future.
            log.error(makeChaincodeOperationErrorMessage(e, hfClient, channelName, chaincodeName, peerManager.getAnchorPeerName(), functionName, args));
            return CompletableFuture.completedFuture(new ChaincodeOperationResult(e.getMessage()));
        }
    }

    /**
     * Reads through the anchor peer without ordering: the query proposal's response payload is the
     * result, and nothing is sent to the orderers. The whole call runs in supplyAsync, so even the
     * argument checks happen off the caller's thread.
     */
    @Override
    public CompletableFuture<ChaincodeOperationResult> queryChaincode(String channelName,
                                                                      String chaincodeName,
                                                                      String functionName,
                                                                      String... args) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (channelName == null || channelName.isEmpty())
                    throw new IllegalArgumentException("Channel name cannot be null or empty.");
                if (chaincodeName == null || chaincodeName.isEmpty())
                    throw new IllegalArgumentException("Сhaincode name cannot be null or empty.");
                if (functionName == null || functionName.isEmpty())
                    throw new IllegalArgumentException("Function name cannot be null or empty.");

                Channel channel = hfClient.getChannel(channelName);
                if (channel == null)
                    throw new IllegalArgumentException(String.format("Channel %s not found.", channelName));

                log.debug(String.format("Query {channel: %s, chaincode: %s, function: %s, args: [%s]}",
                        channelName, chaincodeName, functionName, String.join(", ", args)
                ));

                ChaincodeID chaincodeID = ChaincodeID.newBuilder().setName(chaincodeName).build();

                QueryByChaincodeRequest queryByChaincodeRequest = hfClient.newQueryProposalRequest();
                queryByChaincodeRequest.setProposalWaitTime(QUERY_PROPOSAL_WAIT_TIME * 1000);
                queryByChaincodeRequest.setArgs(args);
                queryByChaincodeRequest.setFcn(functionName);
                queryByChaincodeRequest.setChaincodeID(chaincodeID);

                Peer peer = findPeerOnChannel(peerManager.getAnchorPeerName(), channel);
                log.debug("Found peer: " + peer);
                Collection<ProposalResponse> proposalResponses =
                        channel.queryByChaincode(queryByChaincodeRequest, Collections.singletonList(peer));

                log.debug(String.format("Received %d transaction proposal responses.", proposalResponses.size()));
                // Stricter than invoke: a response fails if it is unverified or if its status is
                // not SUCCESS.
                List<ProposalResponse> failed = proposalResponses.stream()
                        .filter(proposalResponse ->
                                !proposalResponse.isVerified() ||
                                        proposalResponse.getStatus() != ChaincodeResponse.Status.SUCCESS)
                        .collect(Collectors.toList());
                if (failed.size() > 0) {
                    log.debug(String.format("%d proposal(s) were failed.", failed.size()));
                    // Uses the same message selection as invoke. The exception is caught within
                    // this same lambda and turned into a result.
                    throw new ChaincodeException(failed.get(0).getProposalResponse() != null
                            ? failed.get(0).getProposalResponse().getResponse() != null
                            ? failed.get(0).getProposalResponse().getResponse().getMessage()
                            : "Response is NULL."
                            : "Proposal response is NULL.");
                }

                // With one target peer, this is that peer's response. Its chaincode payload is
                // returned as a ByteString along with the proposal's transaction ID.
                ProposalResponse response = proposalResponses.iterator().next();
                return new ChaincodeOperationResult(
                        response.getTransactionID(),
                        response.getProposalResponse().getResponse().getPayload());
            } catch (ChaincodeException e) {
                // Both catches return a result rather than rethrowing, so the supplyAsync future
                // completes normally on these failures.
                log.error(makeChaincodeOperationErrorMessage(e, hfClient, channelName, chaincodeName, peerManager.getAnchorPeerName(), functionName, args));
                return new ChaincodeOperationResult(e.getErrorMessage().getCommonError());
            } catch (Exception e) {
                log.error(makeChaincodeOperationErrorMessage(e, hfClient, channelName, chaincodeName, peerManager.getAnchorPeerName(), functionName, args));
                return new ChaincodeOperationResult(e.getMessage());
            }
        });
    }

    /**
     * Linear search by exact, case-sensitive name over the channel's peers, returning the first
     * match. A null or unknown name matches nothing and ends in an InvalidArgumentException naming
     * the peer and the channel.
     */
    private Peer findPeerOnChannel(String peerName, Channel channel) throws InvalidArgumentException {
        for (Peer channelPeer : channel.getPeers())
            if (channelPeer.getName().equals(peerName)) return channelPeer;
        throw new InvalidArgumentException(String.format(
                "Peer %s not found in channel %s", peerName, channel.getName()
        ));
    }

    /**
     * Builds the multi-line log report used by invoke and query. It lists the client's user name,
     * channel, chaincode, peer, function, each argument on its own indented "- " line, the
     * exception message, and the full stack trace from ExceptionUtils. For args {"a","b"}, the
     * arguments section shows "- a" then "- b"; with no args, a lone "- " is printed.
     */
    private static String makeChaincodeOperationErrorMessage(Throwable throwable, HFClient client, String channelName, String chaincodeName, String peer, String fcn, String[] args) {
        return String.format("Chaincode operation error:\n\tclient:     %s\n\tchannel:    %s\n\tchaincode:  %s\n\tpeer:       %s\n\tfunction:   %s\n\targuments:\n\t\t- %s\n\tmessage:    %s\n\tstacktrace:\n%s\n",
                client.getUserContext().getName(), channelName, chaincodeName, peer, fcn, String.join("\n\t\t- ", args), throwable.getMessage(), ExceptionUtils.getStackTrace(throwable)
        );
    }

    private static String makeChaincodeErrorMessage(ChaincodeException ce) {
        try {
            return String.format("Chaincode error:\n\tcommonError: %s\n\tstackTrace:\n%s\n",
                    ce.getErrorMessage().getCommonError(), ce.getErrorMessage().getStackTrace()
            );
        } catch (Exception e) {
            return String.format("Chaincode error: %s", ce.getMessage());
        }
    }
}

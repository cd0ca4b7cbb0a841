/*
 * Declares the lower-level Fabric operations that act through an HFClient. It covers issuing and
 * checking user tokens, creating, updating, joining and looking up channels, and installing,
 * instantiating, upgrading, invoking and querying chaincode. Most methods take the client as a
 * parameter. Upgrade, invoke and query return futures of ChaincodeOperationResult, while
 * instantinateChaincode returns the result directly and declares Exception.
 */
package ru.mivitix.fabric.connector;

import java.io.File;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.exception.ProposalException;

import ru.mivitix.fabric.connector.requests.ChannelInfo;
import ru.mivitix.fabric.connector.requests.InstallChaincodeRequest;
import ru.mivitix.fabric.connector.requests.UserEnrollResponse;

public interface ChaincodeConnector {

    /**
     * Exchanges a client id and secret for a UserEnrollResponse; the declared Exception covers any
     * failure during the exchange.
     */
    UserEnrollResponse getUserToken(String client_id, String client_secret) throws Exception;

    String validateToken(String token);

    Peer getAnchorPeer() throws InvalidArgumentException;

    /**
     * requirementFile holds the channel transaction as bytes, not as a path.
     */
    ChannelInfo createChannel(HFClient hfClient, String channelName, byte[] requirementFile)
                                          throws Exception;

    /**
     * The two updateChannel overloads take the update transaction and the extra signature either
     * as files or as byte arrays.
     */
    ChannelInfo updateChannel(HFClient hfClient, String channelName, File requirementFile,
                                          File signerFile) throws Exception;

    ChannelInfo updateChannel(HFClient hfClient, String channelName, byte[] requirementFile,
                                          byte[] signerFile) throws Exception;

    /**
     * This overload has no forceJoin flag; the four-argument overload below adds it.
     */
    ChannelInfo joinChannel(HFClient hfClient, String channelRequest, String channelName) throws Exception;

    ChannelInfo joinChannel(HFClient hfClient, String channelRequest, String channelName,
                                        boolean forceJoin) throws Exception;

    Channel getChannel(String channelName) ;

    Set<Channel> getAllChannels() throws ProposalException, InvalidArgumentException;

    Set<String> getAllChannelNames() throws ProposalException, InvalidArgumentException;

    String installChaincode(HFClient hfClient, InstallChaincodeRequest installChaincodeRequest) throws Exception;

    /**
     * The peers array names the target peers. The tar.gz stream is passed alongside chaincodePath.
     */
    String installChaincode(HFClient hfClient, String[] peers, String name, String chaincodePath,
                                         String version, InputStream tarGz) throws Exception;

    /**
     * args is a single String here and in instantinateChaincode, while the invoke and query
     * methods take arrays or varargs, so arguments for upgrade or instantiation must be packed
     * into one string.
     */
    CompletableFuture<ChaincodeOperationResult> upgradeChaincode(HFClient hfClient, String channelName,
                                                                 String chaincodeName, String chaincodePath,
                                                                 String version, String function, String args, File endorsmentPolicy,
                                                                 File collectionFile);

    ChaincodeOperationResult instantinateChaincode(HFClient hfClient, String channelName,
                                                   String chaincodeName, String version,
                                                   String function, String args, File endorsmentPolicy, File collectionFile) throws Exception;

    /**
     * Each of invoke and query has two overloads: one with an explicit client and peer name and an
     * args array, and one with varargs that takes neither.
     */
    CompletableFuture<ChaincodeOperationResult> invokeChaincodeAsync(HFClient hfClient, String channelName, String chaincodeName, String peerName,
                                                                     String function, String[] args);

    CompletableFuture<ChaincodeOperationResult> queryChaincodeAsync(HFClient client, String channelName, String chaincodeName, String peerName,
                                                                    String function, String[] args);

    CompletableFuture<ChaincodeOperationResult> invokeChaincodeAsync(String channelName, String chaincodeName,
                                                                     String function, String... args);

    CompletableFuture<ChaincodeOperationResult> queryChaincodeAsync(String channelName, String chaincodeName,
                                                                    String function, String... args);
}

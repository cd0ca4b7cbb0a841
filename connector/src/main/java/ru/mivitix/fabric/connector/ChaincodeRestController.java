/*
 * Exposes Hyperledger Fabric operations over HTTP: user tokens, token checks, channel creation,
 * configuration and updates, peer joins, and chaincode install, instantiate, upgrade, invoke and
 * query. Almost every handler first turns the authorization header into an HFClient through
 * clientManager, then passes that client and the request data to chaincodeConnector, so the header
 * decides which identity the work runs under. Uploaded multipart files are either read into bytes
 * or copied into temporary files before the connector is called. Asynchronous connector results
 * are either waited on with get() or returned as a CompletableFuture, and failures become a 500
 * status or a plain text body.
 */
package ru.mivitix.fabric.connector;

import com.google.protobuf.ByteString;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.protos.common.Common;
import org.hyperledger.fabric.protos.common.Configtx;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.UpdateChannelConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;

import ru.mivitix.fabric.connector.requests.ChannelInfo;
import ru.mivitix.fabric.connector.requests.InstallChaincodeRequest;
import ru.mivitix.fabric.connector.requests.InvokeChaincodeRequest;
import ru.mivitix.fabric.connector.requests.UserEnrollResponse;

@RestController
public class ChaincodeRestController {

    private static final Log logger = LogFactory.getLog(ChaincodeRestController.class);

    /**
     * Both collaborators are injected once and shared by every request; the controller keeps no
     * other state.
     */
    private final ChaincodeConnector chaincodeConnector;
    private final HFClientManager clientManager;

    @Autowired
    public ChaincodeRestController(ChaincodeConnector chaincodeConnector, HFClientManager clientManager) {
        this.chaincodeConnector = chaincodeConnector;
        this.clientManager = clientManager;
    }

    /**
     * No HTTP method is set, so any method reaches this mapping. The unannotated username and
     * orgName are bound from request parameters of the same names.
     */
    @RequestMapping("/users")
    public UserEnrollResponse getTokenForUser(String username, String orgName) throws Exception {
        return chaincodeConnector.getUserToken(username, orgName);
    }

    /**
     * The raw authorization header, with any scheme prefix it carries, is passed on unchanged; the
     * connector decides what is checked and what text comes back.
     */
    @RequestMapping("/validate")
    public String validateToken(@RequestHeader("authorization") String authHeader) {
        logger.debug("endpoint: /validate");
        return chaincodeConnector.validateToken(authHeader);
    }

    /**
     * The whole upload is read into memory with getBytes. The reply uses the name reported in the
     * returned ChannelInfo, not the path variable.
     */
    @RequestMapping(value = "/channels/{channelName}", method = RequestMethod.POST)
    public String createChannel(@RequestHeader("authorization") String authHeader,
                                @PathVariable String channelName, @RequestParam("channelTx") MultipartFile channelTx) throws Exception {
        logger.debug("endpoint: /channels, channelName:" + channelName);

        ChannelInfo channelInfo = chaincodeConnector.createChannel(clientManager.getClient(authHeader),
                channelName, channelTx.getBytes());
        return String.format("channel %s created successfully", channelInfo.getName());
    }

    @RequestMapping(value = "/channels/{channelName}", method = RequestMethod.GET)
    public ResponseEntity getChannelConfig(@RequestHeader("authorization") String authHeader,
                                           @PathVariable String channelName) throws Exception {
        logger.debug("endpoint: /channels, channelName:" + channelName);

        HFClient client = clientManager.getClient(authHeader);

        // Only channels the header's client already knows are found; a null lookup gives a 404
        // with a text body instead of an exception.
        Channel ch = client.getChannel(channelName);
        if (ch == null) {
            return ResponseEntity.status(404).body("Channel not found");
        }

        // The raw configuration bytes become the response body, so the reply is binary.
        return ResponseEntity.ok(ch.getChannelConfigurationBytes());
    }

    @RequestMapping(value = "/channels/{channelName}/update", method = RequestMethod.POST)
    public String updateChannel(@RequestHeader("authorization") String authHeader,
                                @PathVariable String channelName, @RequestParam("channelTx") MultipartFile channelTx,
                                @RequestParam(name = "otherCompanySignature", required = false) MultipartFile otherCompanySignature) throws Exception {

        // The connector takes Files here, so the upload is copied to a temporary file first;
        // createTempFile adds random characters between the timestamp prefix and the suffix.
        File temp = File.createTempFile("configupdate_"+new Date().getTime(), "tx");
        channelTx.transferTo(temp);

        File temp2 = null;
        // The second signature is optional. When it is absent temp2 stays null and the connector
        // receives null.
        if (otherCompanySignature != null){
            temp2 = File.createTempFile("configupdate_"+new Date().getTime(), "tx");
            otherCompanySignature.transferTo(temp2);
        }

        logger.debug("endpoint: /channels/update, channelName:"+ channelName);
        // The identity used for the update comes from the header's client, which is resolved only
        // after both uploads are on disk.
        ChannelInfo channelInfo = chaincodeConnector.updateChannel(clientManager.getClient(authHeader),
                channelName, temp, temp2);

        return String.format("channel %s updated successfully", channelInfo.getName());
    }

    @RequestMapping(value = "/channels/{channelName}/updateSignature", method = RequestMethod.POST)
    public String getUpdateChannelSignature(@RequestHeader("authorization") String authHeader,
                                            @PathVariable String channelName, @RequestParam("channelTx") MultipartFile channelTx) throws Exception {

        File temp = File.createTempFile("configupdate_"+new Date().getTime(), "tx");
        channelTx.transferTo(temp);

        logger.debug("endpoint: /channels/updateSignature, channelName:"+channelName);
        HFClient client = clientManager.getClient(authHeader);
        // The upload is loaded through the SDK wrapper so that it can be unwrapped and re-set
        // below.
        UpdateChannelConfiguration updateChannelConfiguration = new UpdateChannelConfiguration(temp);

        // The upload must be a full envelope. It is unwrapped Envelope, then Payload, then
        // ConfigUpdateEnvelope to reach the inner ConfigUpdate bytes; a layer that does not parse
        // throws out of the handler.
        Common.Envelope ccEnvelope = Common.Envelope.parseFrom(updateChannelConfiguration.getUpdateChannelConfigurationAsBytes());
        Common.Payload ccPayload = Common.Payload.parseFrom(ccEnvelope.getPayload());
        // The parsed channel header is discarded. Its only effect is to throw when the header
        // bytes are not a valid ChannelHeader.
        Common.ChannelHeader.parseFrom(ccPayload.getHeader().getChannelHeader());
        Configtx.ConfigUpdateEnvelope configUpdateEnv = Configtx.ConfigUpdateEnvelope.parseFrom(ccPayload.getData());
        ByteString configUpdate = configUpdateEnv.getConfigUpdate();

        // The wrapper's content is replaced with the bare ConfigUpdate, so the signature below
        // covers those inner bytes rather than the whole envelope.
        updateChannelConfiguration.setUpdateChannelConfiguration(configUpdate.toByteArray());

        // The signature is made with the user context set on the client that the header selected.
        byte[] sign = client.getUpdateChannelConfigurationSignature(updateChannelConfiguration, client.getUserContext());

        // Base64 lets the binary signature travel as a text response body.
        return Base64.getEncoder().encodeToString(sign);
    }

    /**
     * The raw body string goes to the connector unparsed. forceJoin is false when the parameter is
     * omitted.
     */
    @RequestMapping(value = "channels/{channelName}/peers", method = RequestMethod.POST)
    public String joinChannel(@RequestHeader("authorization") String authHeader,
                              @RequestBody String reqData, @PathVariable String channelName,
                              @RequestParam(value = "forceJoin", required = false, defaultValue = "false") boolean forceJoin) throws Exception {

        ChannelInfo channel = chaincodeConnector.joinChannel(clientManager.getClient(authHeader),
                reqData, channelName, forceJoin);

        // The peer list is printed with the toString of whatever collection getPeers returns.
        return String.format("peers %s joined channel %s", channel.getPeers(), channel.getName());
    }

    @RequestMapping(value = "chaincodes", method = RequestMethod.POST)
    public String installChaincode(@RequestHeader("authorization") String authHeader,
                                   @RequestBody InstallChaincodeRequest request) throws Exception {
        // The request object is logged through its toString.
        logger.debug(request);

        return chaincodeConnector.installChaincode(clientManager.getClient(authHeader), request);
    }

    /**
     * Multipart variant: the archive is handed over as an open input stream instead of being
     * buffered here. The peers parameter may repeat or hold comma-separated names to fill the
     * array.
     */
    @RequestMapping(value = "chaincodes/fromtargz", method = RequestMethod.POST)
    public String installChaincodeFromTarGz(@RequestHeader("authorization") String authHeader,
                                            @RequestParam(name = "peers") String[] peers,
                                            @RequestParam(name = "chaincodeName") String chaincodeName,
                                            @RequestParam(name = "chaincodePath") String chaincodePath,
                                            @RequestParam(name = "chaincodeVersion") String chaincodeVersion,
                                            @RequestParam(name = "file") MultipartFile tarGz) throws Exception {
        logger.debug("installChaincode");
        return chaincodeConnector.installChaincode(clientManager.getClient(authHeader),
                peers, chaincodeName, chaincodePath, chaincodeVersion, tarGz.getInputStream());
    }

    /**
     * No HTTP method is set, so any method reaches this mapping. The endorsement policy upload is
     * required and the collections upload is optional.
     */
    @RequestMapping("channels/{channelName}/chaincodes")
    public String instantinateChaincode(@RequestHeader("authorization") String authHeader,
                                        @PathVariable String channelName,
                                        @RequestParam(name = "chaincodeName") String chaincodeName,
                                        @RequestParam(name = "chaincodeVersion") String chaincodeVersion,
                                        @RequestParam(name = "functionName") String functionName,
                                        @RequestParam(name = "args") String args,
                                        @RequestParam(name = "endpolicy") MultipartFile endpolicy,
                                        @RequestParam(name = "collections", required = false) MultipartFile collections) throws Exception {
        // Any IOException in this block is logged and answered with the body ERROR, whether it
        // comes from the temporary files or from the connector call. The response status stays
        // 200, and other exceptions leave the method.
        try {
            File temp = File.createTempFile("endorsment_"+new Date().getTime(), "yaml");
            endpolicy.transferTo(temp);

            File collectionsFile = null;
            if (collections != null){
                collectionsFile = File.createTempFile("collectionsConfig_"+new Date().getTime(), "json");
                collections.transferTo(collectionsFile);
            }

            chaincodeConnector.instantinateChaincode(clientManager.getClient(authHeader),
                    channelName, chaincodeName, chaincodeVersion, functionName, args, temp, collectionsFile);

            // OK is returned only after the connector call returns; nothing from its result is
            // passed back.
            return "OK";
        }catch (IOException exp){
            logger.error("Creation tmp file for endpolicy failed", exp);
            return "ERROR";
        }
    }

    /**
     * Returning a CompletableFuture lets Spring finish the response when the connector's future
     * completes, instead of waiting on the request thread.
     */
    @RequestMapping(value = "channels/{channelName}/chaincodes/update", method = RequestMethod.POST)
    public CompletableFuture<String> upgradeChaincode(@RequestHeader("authorization") String authHeader,
                                                      @PathVariable String channelName,
                                                      @RequestParam(name = "chaincodeName") String chaincodeName,
                                                      @RequestParam(name = "chaincodePath") String chaincodePath,
                                                      @RequestParam(name = "chaincodeVersion") String chaincodeVersion,
                                                      @RequestParam(name = "functionName") String functionName,
                                                      @RequestParam(name = "args") String args,
                                                      @RequestParam(name = "endpolicy") MultipartFile endpolicy,
                                                      @RequestParam(name = "collections", required = false) MultipartFile collections) {
        try {
            File temp = File.createTempFile("endorsment_"+new Date().getTime(), "yaml");
            endpolicy.transferTo(temp);

            File collectionsFile = null;
            if (collections != null){
                collectionsFile = File.createTempFile("collectionsConfig_"+new Date().getTime(), "yaml");
                collections.transferTo(collectionsFile);
            }

            return chaincodeConnector.upgradeChaincode(clientManager.getClient(authHeader),
                    channelName, chaincodeName, chaincodePath, chaincodeVersion, functionName,
                    args, temp, collectionsFile).thenApply(result -> {
                if (result.hasError()) {
                    return result.getError();
                } else {
                    return result.getTxId();
                }
            });
        }catch (IOException exp){
            logger.error("Creation tmp file for endpolicy failed", exp);
            return CompletableFuture.completedFuture("Creation tmp file for endpolicy failed");
        }
    }

    /**
     * JSON variant: the whole body, unparsed, becomes the single chaincode argument. The
     * authorization, peer and fcn values are read from request headers, and getFirst gives null
     * for any header that is missing.
     */
    @RequestMapping(value = "channels/{channelName}/chaincodes/{chaincodeName}/invoke", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
    public String invokeChaincode(@PathVariable String channelName,
                                  @PathVariable String chaincodeName, HttpEntity<String> http) {
        try {
            logger.debug("param "+http.getBody());
            // get() blocks until the invocation finishes; interruption or a failed future lands in
            // the catch below.
            ChaincodeOperationResult res = chaincodeConnector.invokeChaincodeAsync(clientManager.getClient(http.getHeaders().getFirst("authorization")), channelName,
                    chaincodeName, http.getHeaders().getFirst("peer"),
                    http.getHeaders().getFirst("fcn"), new String[]{http.getBody()}).get();

            // failed sets status 500 on the current response and returns the error text as the
            // body.
            if (res.hasError())
                return failed(res.getError());
            else if(res.getChaincodePayload() != null && !res.getChaincodePayload().isEmpty()) {
                return res.getChaincodePayload();
            } else
                return res.getTxId();
        } catch(Exception e){
            return failed(e.getMessage());
        }
    }

    /**
     * Typed variant: only the first element of request.getPeers() is used. An empty collection
     * makes next() throw, and the catch turns that into a 500.
     */
    @RequestMapping(value = "channels/{channelName}/chaincodes/{chaincodeName}", method = RequestMethod.POST)
    public ResponseEntity invokeChaincode(@RequestHeader("authorization") String authHeader,
                                          @PathVariable String channelName,
                                          @PathVariable String chaincodeName, @RequestBody InvokeChaincodeRequest request) throws Exception {
        try{
            ChaincodeOperationResult res = chaincodeConnector.invokeChaincodeAsync(clientManager.getClient(authHeader),
                    channelName, chaincodeName, request.getPeers().iterator().next(), request.getFcn(), request.getArgs()).get();
            // An error result maps to 500. Otherwise the payload is returned when non-empty, else
            // the transaction id, matching the header-based invoke above.
            if (res.hasError())
                return ResponseEntity.status(500).body(res.getError());
            else if(res.getChaincodePayload() != null && !res.getChaincodePayload().isEmpty()) {
                return ResponseEntity.ok().body(res.getChaincodePayload());
            } else
                return ResponseEntity.ok().body(res.getTxId());
        }catch (Exception e){
            logger.error("Unable to invoke chaincode", e);
            return ResponseEntity.status(500).body(e.getMessage());
        }
    }

    /**
     * GET query: args may repeat and defaults to an empty string when absent. Unlike the invoke
     * handlers, exceptions here are not caught and propagate to Spring.
     */
    @GetMapping("channels/{channelName}/chaincodes/{chaincodeName}")
    public ResponseEntity queryChaincode(@RequestHeader("authorization") String authHeader,
                                @PathVariable String channelName,
                                @PathVariable String chaincodeName, @RequestParam String peer,
                                @RequestParam String fcn, @RequestParam(value = "args", defaultValue = "") String arg[]) throws Exception {
        ChaincodeOperationResult res = chaincodeConnector.queryChaincodeAsync(clientManager.getClient(authHeader), channelName,
                chaincodeName, peer, fcn, arg).get();
        if (res.hasError())
            return ResponseEntity.status(500).body(res.getError());
        // A payload is returned with 200 even when it is null or empty; the transaction id is
        // never used here.
        return ResponseEntity.status(200).body(res.getChaincodePayload());
    }

    /**
     * JSON query: the body becomes the single argument, and authorization, peer and fcn come from
     * headers as in the JSON invoke.
     */
    @RequestMapping(value = "channels/{channelName}/chaincodes/{chaincodeName}/query", method = RequestMethod.POST, consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity queryChaincode(@PathVariable String channelName,
                                @PathVariable String chaincodeName, HttpEntity<String> http) throws Exception {
        logger.debug("param "+http.getBody());
        ChaincodeOperationResult res = chaincodeConnector.queryChaincodeAsync(clientManager.getClient(http.getHeaders().getFirst("authorization")), channelName,
                chaincodeName, http.getHeaders().getFirst("peer"),
                http.getHeaders().getFirst("fcn"), new String[]{http.getBody()}).get();
        if (res.hasError())
            return ResponseEntity.status(500).body(res.getError());
        // Here the payload is returned as bytes rather than as a string, so the body holds exactly
        // what the chaincode produced.
        return ResponseEntity.status(200).body(res.getChaincodePayloadBytes());

    }

    /**
     * Lets handlers that return String signal failure: it sets 500 on the servlet response bound
     * to the current thread and returns the message as the body. currentRequestAttributes throws
     * when no request is bound, so it only works inside request handling.
     */
    private static String failed(String message) {
        ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
        if (attrs.getResponse() != null)
            attrs.getResponse().setStatus(500);
        return message;
    }
}

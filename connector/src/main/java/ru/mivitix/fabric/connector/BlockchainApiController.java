/*
 * Exposes Hyperledger Fabric channel and chaincode operations as HTTP endpoints under /bc. Channel
 * work goes to ChannelManager and chaincode work to ChaincodeManager. Each handler turns request
 * parts into what the manager takes (byte arrays, an input stream or temp files), calls the
 * manager and, for most chaincode calls, blocks on the returned future with get(). Each handler
 * catches any Exception, logs it and answers with 500, so callers learn of failures only from the
 * status and a text body. Both managers are injected once and shared by all requests.
 */
package ru.mivitix.fabric.connector;

import java.io.File;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hyperledger.fabric.sdk.Channel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("/bc")
public class BlockchainApiController {

    private static final Log log = LogFactory.getLog(BlockchainApiController.class);
    private final ChannelManager channelManager;
    private final ChaincodeManager chaincodeManager;

    /**
     * Spring supplies both managers through this constructor; they are the only state the handlers
     * use, so every request works through the same two instances.
     */
    @Autowired
    public BlockchainApiController(ChannelManager channelManager, ChaincodeManager chaincodeManager) {
        this.channelManager = channelManager;
        this.chaincodeManager = chaincodeManager;
    }

    /**
     * Creates the channel from the uploaded channel transaction bytes, and the success text uses
     * the name the returned Channel reports. Any failure, including an IOException while reading
     * the upload, becomes 500 with the exception message.
     */
    @RequestMapping(value = {"/channels/{channelName}"}, method = RequestMethod.POST)
    public ResponseEntity createChannel(@PathVariable("channelName") String channelName,
                                        @RequestParam("channelTx") MultipartFile channelTx) {
        log.debug("endpoint: /channels, channelName:"+channelName);
        try {
            Channel channel = channelManager.createChannel(channelName, channelTx.getBytes());
            return ResponseEntity.ok(String.format("channel %s created successfully", channel.getName()));
        } catch (Exception e) {
            log.error(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * Returns the raw channel configuration bytes as the body. A null from getChannel is the only
     * case treated as an unknown channel and maps to 404; exceptions from the lookup or the
     * configuration fetch map to 500.
     */
    @RequestMapping(value = {"/channels/{channelName}"}, method = RequestMethod.GET)
    public ResponseEntity getChannelConfig(@PathVariable("channelName") String channelName) {
        log.debug("endpoint: /channels, channelName:"+channelName);
        try {
            Channel channel = channelManager.getChannel(channelName);
            if (channel != null)
                return ResponseEntity.ok(channel.getChannelConfigurationBytes());
            else return ResponseEntity.status(HttpStatus.NOT_FOUND).body("Channel not found");
        } catch (Exception e) {
            log.error(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * The extra signature part is optional: when it is absent the manager receives null in place
     * of the signature bytes, so it must accept both.
     */
    @RequestMapping(value = {"/channels/{channelName}"}, method = RequestMethod.PUT)
    public ResponseEntity updateChannel(@PathVariable("channelName") String channelName,
                                        @RequestParam("channelTx") MultipartFile channelTx,
                                        @RequestParam(value = "otherCompanySignature", required = false) MultipartFile otherCompanySignature) {
        log.debug("endpoint: /channels/update, channelName:"+channelName);
        try {
            Channel channel = channelManager.updateChannel(channelName, channelTx.getBytes(),
                    otherCompanySignature==null?null:otherCompanySignature.getBytes());
            return ResponseEntity.ok().body(String.format("channel %s updated successfully", channel.getName()));
        } catch (Exception e) {
            log.error(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * forceJoin is false when the parameter is missing. The response prints the peer collection of
     * the returned Channel through String.valueOf, so it shows the peers the channel holds after
     * the join.
     */
    @RequestMapping(value = "channels/{channelName}/peers", method = RequestMethod.POST)
    public ResponseEntity joinChannel(@PathVariable("channelName") String channelName,
                                      @RequestParam(value = "forceJoin", required = false, defaultValue = "false") boolean forceJoin) {
        try {
            Channel channel = channelManager.joinChannel(channelName, forceJoin);
            return ResponseEntity.ok().body(String.format("peers %s joined channel %s", String.valueOf(channel.getPeers()), channel.getName()));
        } catch (Exception e) {
            log.error(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * Install is not tied to a channel. The tar.gz part is optional, and without it a null stream
     * is passed. The handler waits on the future and sends the result's chaincode payload as the
     * body.
     */
    @RequestMapping(value = "chaincodes", method = RequestMethod.POST)
    public ResponseEntity installChaincode(@RequestParam("chaincodeName") String chaincodeName,
                                           @RequestParam("chaincodePath") String chaincodePath,
                                           @RequestParam("chaincodeVersion") String chaincodeVersion,
                                           @RequestParam(value = "file", required = false) MultipartFile tarGz) {
        try {
            log.debug("installChaincode");
            return ResponseEntity.ok().body(chaincodeManager.installChaincode(chaincodeName, chaincodePath, chaincodeVersion, tarGz == null ? null : tarGz.getInputStream()).get().getChaincodePayload());
        } catch (Exception e) {
            log.error(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * The manager takes File arguments, so the endorsement policy upload is first written to a
     * temp file. The collections file stays null when that part is not sent.
     */
    @RequestMapping(value = "channels/{channelName}/chaincodes", method = RequestMethod.POST)
    public ResponseEntity instantiateChaincode(@PathVariable("channelName") String channelName,
                                               @RequestParam("chaincodeName") String chaincodeName,
                                               @RequestParam("chaincodeVersion") String chaincodeVersion,
                                               @RequestParam("functionName") String functionName,
                                               @RequestParam(value = "args", defaultValue = "") String[] args,
                                               @RequestParam("endpolicy") MultipartFile endpolicy,
                                               @RequestParam(value = "collections", required = false) MultipartFile collections) {

        try {
            // The millisecond timestamp only varies the prefix; createTempFile adds its own unique
            // part, so two calls in the same millisecond still get distinct files.
            File temp = File.createTempFile("endorsment_" + new Date().getTime(), "yaml");
            endpolicy.transferTo(temp);
            File collectionsFile = null;
            if (collections != null) {
                collectionsFile = File.createTempFile("collectionsConfig_" + new Date().getTime(), "json");
                collections.transferTo(collectionsFile);
            }
            // The response "OK" is sent as soon as instantiateChaincode returns its future.
            // Exceptions thrown before that, including temp file creation or transfer, reach the
            // catch, which answers 500 with the fixed body "ERROR" and not the exception text.
            chaincodeManager.instantiateChaincode(channelName, chaincodeName, chaincodeVersion, temp, collectionsFile, functionName, args);
            return ResponseEntity.ok().body("OK");
        } catch (Exception ex) {
            log.error("Creation tmp file for endpolicy failed", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("ERROR");
        }
    }

    /**
     * Handles files as instantiation does, but chaincodePath is required as well, and the future
     * is awaited with get(), so the response is held until the upgrade completes.
     */
    @RequestMapping(value = "channels/{channelName}/chaincodes", method = RequestMethod.PUT)
    public ResponseEntity upgradeChaincode(@PathVariable("channelName") String channelName,
                                           @RequestParam("chaincodeName") String chaincodeName,
                                           @RequestParam("chaincodePath") String chaincodePath,
                                           @RequestParam("chaincodeVersion") String chaincodeVersion,
                                           @RequestParam("functionName") String functionName,
                                           @RequestParam(value = "args", defaultValue = "") String[] args,
                                           @RequestParam("endpolicy") MultipartFile endpolicy,
                                           @RequestParam(value = "collections", required = false) MultipartFile collections) {

        try {
            File temp = File.createTempFile("endorsment_" + new Date().getTime(), "yaml");
            endpolicy.transferTo(temp);
            File collectionsFile = null;
            if (collections != null) {
                collectionsFile = File.createTempFile("collectionsConfig_" + new Date().getTime(), "yaml");
                collections.transferTo(collectionsFile);
            }
            // The mapping yields the chaincode error text when one is set, otherwise the
            // transaction id. Both outcomes travel in the same 200 response, once the upgrade is done.
            return ResponseEntity.ok().body(chaincodeManager.upgradeChaincode(channelName, chaincodeName, chaincodePath, chaincodeVersion, temp, collectionsFile, functionName, args).thenApply(result -> {
                if (result.hasError())
                    return result.getError();
                else return result.getTxId();
            }).get());
        } catch (Exception ex) {
            // Every failure here gets the same fixed body, including an upgrade future that
            // completes exceptionally (get() then throws ExecutionException).
            log.error("Creation tmp file for endpolicy failed", ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Creation tmp file for endpolicy failed");
        }
    }

    /**
     * Invoke uses PUT and query uses GET on the same path. An error result gives 500 with the
     * error text. Otherwise a non-empty payload is returned, and for a null or empty payload the
     * transaction id is sent instead; for example, a payload "" with txId "abc" returns "abc".
     */
    @RequestMapping(value = "channels/{channelName}/chaincodes/{chaincodeName}/{function}", method = RequestMethod.PUT)
    public ResponseEntity invokeChaincode(@PathVariable("channelName") String channelName,
                                          @PathVariable("chaincodeName") String chaincodeName,
                                          @PathVariable("function") String function,
                                          @RequestParam(value = "args", defaultValue = "") String[] args) {
        try {
            ChaincodeOperationResult res = chaincodeManager.invokeChaincode(channelName, chaincodeName, function, args).get();
            if (res.hasError())
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(res.getError());

            if (res.getChaincodePayload() != null && !res.getChaincodePayload().isEmpty())
                return ResponseEntity.ok().body(res.getChaincodePayload());
            else return ResponseEntity.ok().body(res.getTxId());
        } catch (Exception e) {
            log.error("Unable to invoke chaincode", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }

    /**
     * A successful query returns the payload as it is, even when it is empty or null; unlike
     * invoke there is no fallback to the transaction id.
     */
    @RequestMapping(value = "channels/{channelName}/chaincodes/{chaincodeName}/{function}", method = RequestMethod.GET)
    public ResponseEntity queryChaincode(@PathVariable("channelName") String channelName,
                                         @PathVariable("chaincodeName") String chaincodeName,
                                         @PathVariable("function") String function,
                                         @RequestParam(value = "args", defaultValue = "") String[] args) {
        try {
            ChaincodeOperationResult res = chaincodeManager.queryChaincode(channelName, chaincodeName, function, args).get();
            if (res.hasError())
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(res.getError());
            return ResponseEntity.status(HttpStatus.OK).body(res.getChaincodePayload());
        } catch (Exception e) {
            log.error(e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(e.getMessage());
        }
    }


}
